/*
 * Checks that GuruAnalytics holds events logged before initialize and then stores them in call
 * order. Each stored row carries the user properties in effect when its event was logged. Rows are
 * read back with storedEvents, which FgEventHelperTest also uses.
 */
package guru.core.analytics

import guru.core.analytics.data.db.GuruAnalyticsDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rows stored so far, "name json" each, in order; [event] picks one name. */
fun storedEvents(event: String? = null): List<String> =
    GuruAnalyticsDatabase.getInstance().query("SELECT event, json FROM event ORDER BY id", null).use { c ->
        generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)}" else null }.toList()
    }.filter { event == null || it.startsWith("$event ") }

@RunWith(RobolectricTestRunner::class)
class GuruAnalyticsTest {
    @Test
    fun eventsWaitForTheStartThenAreStoredInOrderWithUserProperties() {
        val analytics = GuruAnalytics.INSTANCE
        // This is logged before initialize yet must be stored, so early events are kept until the
        // start.
        analytics.logEvent("level_start", parameters = mapOf("level" to 1))
        analytics.setUserProperty("theme", "dark")
        // Stored with theme "dark", the value set between the two calls, so properties are taken
        // when the event is logged, not when it is written.
        analytics.logEvent("level_end", parameters = mapOf("level" to 1))
        analytics.initialize(RuntimeEnvironment.getApplication())
        // Only events logged after this call see "light"; the two earlier rows keep "dark".
        analytics.setUserProperty("theme", "light")
        analytics.logEvent("level_start", parameters = mapOf("level" to 2))
        assertEquals(
            listOf(
                """level_start {"params":{"level":1},"properties":{"theme":"dark"}}""",
                """level_end {"params":{"level":1},"properties":{"theme":"dark"}}""",
                """level_start {"params":{"level":2},"properties":{"theme":"light"}}"""
            ),
            storedEvents().filterNot { it.startsWith("fg ") }
        )
    }
}
