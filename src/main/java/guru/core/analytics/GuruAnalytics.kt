/*
 * Front door of the analytics library, reached only through INSTANCE because the constructor is
 * private. Logging calls go straight to EventDispatcher, and initialize opens storage and starts
 * lifecycle tracking.
 */
package guru.core.analytics

import android.content.Context
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.impl.EventDispatcher
import guru.core.analytics.impl.FgEventHelper
import guru.core.analytics.impl.ProcessLifecycleMonitor
import java.util.concurrent.atomic.AtomicBoolean

class GuruAnalytics private constructor() {
    private val initialized = AtomicBoolean(false)

    /**
     * The library's start: opens the database, then stores the events logged so far and follows
     * the process's foreground time. Only the first call does anything.
     */
    fun initialize(context: Context) {
        if (!initialized.compareAndSet(false, true)) return
        // Opened first, because GuruAnalyticsDatabase.getInstance() throws until this has run.
        GuruAnalyticsDatabase.initialize(context)
        EventDispatcher.start()
        ProcessLifecycleMonitor.getInstance().startObserver()
        FgEventHelper.getInstance().start(context)
    }

    fun logEvent(eventName: String, parameters: Map<String, Any> = emptyMap()) {
        // Every event sent from here carries default AnalyticsOptions, so its priority is 0.
        EventDispatcher.deliverEvent(EventItem(eventName, values = parameters), AnalyticsOptions())
    }

    fun setUserProperty(name: String, value: String) {
        EventDispatcher.deliverProperty(name, value)
    }

    companion object {
        @JvmField
        val INSTANCE = GuruAnalytics()
    }
}
