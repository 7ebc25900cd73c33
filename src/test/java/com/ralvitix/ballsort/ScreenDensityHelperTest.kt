/*
 * Under the xxhdpi qualifier Robolectric's density is 3.0, and GetScreenDensity is expected to
 * return that scale as it is.
 */
package com.ralvitix.ballsort

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ScreenDensityHelperTest {
    @Test
    @Config(qualifiers = "xxhdpi")
    fun densityFollowsTheScreen() {
        assertEquals(3.0f, ScreenDensityHelper.GetScreenDensity())
    }
}
