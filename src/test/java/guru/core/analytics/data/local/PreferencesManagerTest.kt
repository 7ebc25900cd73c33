/*
 * Checks that PreferencesManager reads defaults when nothing is stored and writes through to the
 * "guru_analytics" SharedPreferences under the keys read back here. It also checks that null and a
 * value of the wrong type both read as the default.
 */
package guru.core.analytics.data.local

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    @Test
    fun propertiesPersistAndReadDefaultsWhenUnset() {
        val app = RuntimeEnvironment.getApplication()
        val preferences = PreferencesManager.getInstance(app)
        val stored = app.getSharedPreferences("guru_analytics", Context.MODE_PRIVATE)
        // The defaults are true, 0, "" and 0 for both duration properties.
        assertEquals(listOf(true, 0, "", 0L, 0L), with(preferences) {
            listOf(isFirstOpen, eventCountAll, uploadEventBaseUrl, totalDurationFgEventValue, totalDurationFgEvent)
        })

        preferences.isFirstOpen = false
        preferences.eventCountAll = 12
        preferences.uploadEventBaseUrl = "https://events.example"
        preferences.totalDurationFgEvent = 4200L
        // totalDurationFgEventValue reads 4200 after only totalDurationFgEvent was set, so both
        // read one stored value.
        assertEquals(listOf(false, 12, "https://events.example", 4200L), with(preferences) {
            listOf(isFirstOpen, eventCountAll, uploadEventBaseUrl, totalDurationFgEventValue)
        })
        assertEquals(listOf(false, 12, 4200L), with(stored) {
            listOf(getBoolean("is_first_open", true), getInt("event_count_all", 0), getLong("total_duration_fg_event", 0))
        })

        // Assigning null reads back as the default 0.
        preferences.eventCountAll = null
        assertEquals(0, preferences.eventCountAll)
        // A String under the long key would make SharedPreferences.getLong throw
        // ClassCastException; the manager is expected to give 0 instead.
        stored.edit().putString(PreferencesManager.KEY_TOTAL_DURATION_FG_EVENT, "later").commit()
        assertEquals(0L, preferences.totalDurationFgEvent)
    }
}
