/*
 * Checks how FgEventHelper turns process lifecycle changes into "fg" duration events. Foreground
 * time under an hour is saved in PreferencesManager and logged at the next start of the helper. An
 * hour or more is logged on pause and the saved total is reset. The test moves the lifecycle by
 * hand, moves time with the main looper's clock, and waits for both the stored row and the
 * EVENT_FG callback.
 */
package guru.core.analytics.impl

import android.os.Looper
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.storedEvents
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FgEventHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A copy-on-write list, because codes are appended from the helper's thread while the test
     * reads them.
     */
    private val codes = CopyOnWriteArrayList<String>()

    private fun process(vararg events: Event) {
        // Driving the process owner's LifecycleRegistry directly sends events to the helper
        // without any real activity.
        events.forEach { (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(it) }
        Thread.sleep(300) // lets the helper's thread take the change
    }

    /**
     * Returns at the deadline without failing; the next assertion reports the failure.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    private fun fgDurations(count: Int): List<String> {
        // The row is stored before the callback is told, so both are awaited.
        await { storedEvents("fg").size >= count && codes.count { it.startsWith("${AnalyticsCode.EVENT_FG} ") } >= count }
        // Takes the number between `duration":` and the next "}", for example "5000" from a row
        // ending `"duration":5000}`.
        return storedEvents("fg").map { it.substringAfter("duration\":").substringBefore("}") }
    }

    @Test
    fun foregroundTimeIsLoggedKeptAndLoggedAgainOnRestart() {
        EventHandler.INSTANCE.setEventHandlerCallback { code, values -> codes += "$code $values" }
        GuruAnalytics.INSTANCE.initialize(app)
        // Initialize logs one "fg" row with duration 1 before any lifecycle event.
        assertEquals(listOf("1"), fgDurations(1))

        process(Event.ON_START, Event.ON_RESUME)
        // Advancing the main looper's clock 5 s between resume and pause gives 5000 ms of
        // foreground time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A pause under an hour saves the duration, 5000, instead of logging it, so still only one
        // row.
        process(Event.ON_PAUSE)
        val preferences = PreferencesManager.getInstance(app)
        await { preferences.totalDurationFgEvent == 5000L }
        assertEquals(5000L, preferences.totalDurationFgEvent)
        assertEquals(listOf("1"), fgDurations(1))

        // Starting the helper again logs the saved 5000 as a new row.
        FgEventHelper.getInstance().start(app)
        assertEquals(listOf("1", "5000"), fgDurations(2))

        // Past the hour threshold the duration is logged at once.
        process(Event.ON_STOP, Event.ON_START, Event.ON_RESUME)
        // 61 minutes is 61 × 60 × 1000 = 3,660,000 ms, past the hour, so the pause logs it at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        process(Event.ON_PAUSE)
        assertEquals(listOf("1", "5000", "3660000"), fgDurations(3))
        // Logging on pause also resets the saved total to 0.
        assertEquals(0L, preferences.totalDurationFgEvent)

        // Paused and resumed without a stop, as under a system dialog, counts as foreground again.
        process(Event.ON_RESUME)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        process(Event.ON_PAUSE)
        assertEquals(listOf("1", "5000", "3660000", "3660000"), fgDurations(4))
        // Every EVENT_FG callback comes after its row is stored, and lifecycle codes carry null
        // values. LIFECYCLE_START follows only ON_START, so the last resume adds a pause but no
        // start.
        assertEquals(
            listOf(
                "${AnalyticsCode.EVENT_FG} {duration=1}", "${AnalyticsCode.LIFECYCLE_START} null",
                "${AnalyticsCode.LIFECYCLE_PAUSE} null", "${AnalyticsCode.EVENT_FG} {duration=5000}",
                "${AnalyticsCode.LIFECYCLE_START} null", "${AnalyticsCode.LIFECYCLE_PAUSE} null",
                "${AnalyticsCode.EVENT_FG} {duration=3660000}", "${AnalyticsCode.LIFECYCLE_PAUSE} null",
                "${AnalyticsCode.EVENT_FG} {duration=3660000}"
            ),
            codes
        )
    }
}
