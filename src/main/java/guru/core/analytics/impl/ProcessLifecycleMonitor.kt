/*
 * Turns process lifecycle events from ProcessLifecycleOwner into a foreground flag passed to
 * registered callbacks, and forwards start and pause to EventHandler when it accepts callbacks.
 * Callbacks are kept in a set, so the same lambda instance is held only once and removing it needs
 * that same instance. Nothing is delivered until startObserver() registers the observer.
 */
package guru.core.analytics.impl

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

internal class ProcessLifecycleMonitor private constructor() {
    /**
     * Insertion-ordered set, so callbacks run in the order they were added.
     */
    private val lifecycleMonitors by lazy { mutableSetOf<((Boolean) -> Unit)>() }

    fun addLifecycleMonitor(monitor: (Boolean) -> Unit) {
        lifecycleMonitors.add(monitor)
    }

    fun removeLifecycleMonitor(monitor: (Boolean) -> Unit) {
        lifecycleMonitors.remove(monitor)
    }

    /**
     * Built once and reused, so removeObserver() detaches the same instance that startObserver()
     * attached.
     */
    private val eventObserver by lazy {
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    AnalyticsLogger.d("ProcessLifecycleMonitor_ON_START")
                    // Monitors hear foreground on ON_START and ON_RESUME and background on ON_PAUSE;
                    // ON_STOP notifies no monitor.
                    if (lifecycleMonitors.isNotEmpty()) lifecycleMonitors.forEach { it.invoke(true) }
                    if (EventHandler.INSTANCE.canCallback) {
                        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
                    }
                }

                Lifecycle.Event.ON_RESUME -> {
                    AnalyticsLogger.d("ProcessLifecycleMonitor_ON_RESUME")
                    if (lifecycleMonitors.isNotEmpty()) lifecycleMonitors.forEach { it(true) }
                }

                Lifecycle.Event.ON_PAUSE -> {
                    AnalyticsLogger.d("ProcessLifecycleMonitor_ON_PAUSE")
                    if (lifecycleMonitors.isNotEmpty()) lifecycleMonitors.forEach { it(false) }
                    if (EventHandler.INSTANCE.canCallback) {
                        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
                    }
                }

                Lifecycle.Event.ON_STOP -> {
                    AnalyticsLogger.d("ProcessLifecycleMonitor_ON_STOP")
                }

                else -> {}
            }
        }
    }

    fun removeObserver() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(eventObserver)
    }

    /**
     * Lifecycle.addObserver must be called on the main thread. An observer added while the app is
     * already visible is brought up to the current state, so it receives ON_START and ON_RESUME at
     * once.
     */
    fun startObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
    }

    companion object {
        private const val TAG = "ProcessLifecycleMonitor"

        @Volatile
        private var INSTANCE: ProcessLifecycleMonitor? = null

        fun getInstance(): ProcessLifecycleMonitor =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: ProcessLifecycleMonitor().also { INSTANCE = it }
            }
    }
}
