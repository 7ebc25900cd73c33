/*
 * Checks that MockAdPrivacyService returns its fixed data with limit-ad-tracking off, and that
 * repeated calls return equal data.
 */
package com.moloco.sdk.adapter

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MockAdPrivacyServiceTest {
    @Test
    fun returnsItsFixedData() = runBlocking {
        val service = MockAdPrivacyService()
        assertEquals(AdPrivacyData("9010b1c4-cb97-49d5-b35c-10ca1ad1abe1", false), service())
        assertEquals(service(), service())
    }
}
