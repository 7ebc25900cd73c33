/*
 * Holds events that arrive before start() in a thread-safe queue, then writes them to the event
 * database once started. After start, each new event first drains the queue, so earlier events are
 * stored before it and arrival order is kept. start() sets the started flag only once, and later
 * calls do nothing. User properties skip the queue and go straight to EventInfoStore.
 */
package guru.core.analytics.impl

import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

internal object EventDispatcher : EventDeliver {
    private val pendingEvents by lazy { ConcurrentLinkedQueue<Pair<EventItem, AnalyticsOptions>>() }
    private val started by lazy { AtomicBoolean(false) }

    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        if (started.get()) {
            AnalyticsLogger.d("EventDispatcher deliverEvent!")
            dispatchPendingEvent()
            val entryEntity = EventInfoStore.deriveEvent(item, options.priority)
            GuruAnalyticsDatabase.getInstance().eventDao().addEvent(entryEntity)
        } else {
            AnalyticsLogger.d("EventDispatcher deliverEvent pending!")
            pendingEvents.offer(item to options)
            // A start() that ran since the check above may have drained the queue before this offer.
            if (started.get()) dispatchPendingEvent()
        }
    }

    override fun deliverProperty(name: String, value: String) {
        EventInfoStore.setUserProperty(name, value)
    }

    /**
     * Polls until the queue returns null instead of relying on the size check, so items offered
     * during the drain are stored too. Several threads may drain at once, and each item is polled
     * by only one of them.
     */
    private fun dispatchPendingEvent() {
        AnalyticsLogger.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
        if (pendingEvents.isNotEmpty()) {
            do {
                val pollItem: Pair<EventItem, AnalyticsOptions>? = pendingEvents.poll()
                pollItem?.apply {
                    val entryEntity = EventInfoStore.deriveEvent(this.first, this.second.priority)
                    GuruAnalyticsDatabase.getInstance().eventDao().addEvent(entryEntity)
                }
            } while (pollItem != null)
        }
    }

    fun start() {
        if (started.compareAndSet(false, true)) {
            AnalyticsLogger.d("EventDispatcher started!")
            dispatchPendingEvent()
        }
    }
}
