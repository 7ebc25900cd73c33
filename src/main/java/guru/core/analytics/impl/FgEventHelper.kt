/*
 * Measures how long the app stays in the foreground and reports it as "fg" events. Lifecycle
 * changes from ProcessLifecycleMonitor feed a BehaviorSubject, and start() combines it with a
 * timer so that getFgDuration runs on each tick and each change. Each run adds foreground time to
 * a running total that is mirrored into PreferencesManager. Once the total passes one hour it is
 * logged and reset, and on subscribe any total persisted earlier is logged first. getFgEvent gives
 * the same measurement as a database entity.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

internal class FgEventHelper private constructor() {

    private var compositeDisposable = CompositeDisposable()
    private val lifecycleSubject by lazy { BehaviorSubject.create<Boolean>() }
    /**
     * Start of the current foreground stretch in elapsedRealtime millis, or 0 while in the
     * background or before the first measurement.
     */
    private val lastTime = AtomicLong(0L)
    private var fgDuration = AtomicLong(0L)
    private var preferencesManager: PreferencesManager? = null

    /**
     * Adds the time spent in foreground since the last call and returns the accumulated
     * duration once it exceeds [threshold]; otherwise returns 0 and keeps accumulating.
     */
    @Synchronized
    fun getFgDuration(threshold: Long = 0): Long {
        val oldTime = lastTime.get()
        val currentTime = SystemClock.elapsedRealtime()
        // Example: oldTime 1000, now 5000 and a stored total of 2000 give 6000. With a one-hour
        // threshold the 6000 is kept and 0 is returned; with threshold 0 the 6000 is returned and
        // the total reset. If oldTime is 0 the gap was spent in the background and adds nothing.
        val isForeground = lifecycleSubject.value ?: false
        lastTime.set(if (isForeground) currentTime else 0L)
        val newDuration = if (oldTime > 0L) fgDuration.get() + currentTime - oldTime else fgDuration.get()
        return if (newDuration > 0L.coerceAtLeast(threshold)) {
            updateFgDuration(0)
            newDuration
        } else {
            if (oldTime > 0L) updateFgDuration(newDuration)
            0
        }
    }

    /**
     * Returns null when getFgDuration reports nothing, otherwise a priority-0 "fg" entity with the
     * reported duration; the call also advances or resets the same shared total the timer uses.
     */
    fun getFgEvent(threshold: Long = 0): EventEntity? {
        return getFgDuration(threshold)
            .let { d ->
                if (d == 0L) null else EventInfoStore.deriveEvent(
                    EventItem(
                        "fg",
                        values = mapOf("duration" to d),
                    ),
                    0
                )
            }
    }

    private fun logFgEvent(fgDuration: Long) {
        if (fgDuration <= 0L) return
        val parameters = mutableMapOf<String, Any>("duration" to fgDuration)
        GuruAnalytics.INSTANCE.logEvent("fg", parameters = parameters)
        if (EventHandler.INSTANCE.canCallback) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, mapOf("duration" to fgDuration))
        }
    }

    private fun logFirstFgEvent() {
        val preferencesManager = this.preferencesManager ?: return
        // Logs the persisted total, at least 1 ms, then clears it so the same time is not reported
        // again.
        val fgDuration = preferencesManager.totalDurationFgEvent.coerceAtLeast(1L)
        logFgEvent(fgDuration)
        updateFgDuration(0L)
    }

    private fun updateFgDuration(newValue: Long) {
        fgDuration.set(newValue)
        preferencesManager?.totalDurationFgEvent = newValue
    }

    fun start(context: Context, interval: Long? = null) {
        this.preferencesManager = PreferencesManager.getInstance(context)
        ProcessLifecycleMonitor.getInstance().addLifecycleMonitor { lifecycleSubject.onNext(it) }
        val i = interval ?: -1L
        // Interval in seconds: null or negative uses 30, values 0 through 14 are raised to 15, and
        // larger values pass through; for example, 10 becomes 15.
        val d = when {
            i < 0L -> DEFAULT_FG_UPLOAD_INTERVAL_SECOND
            i < MINIMUM_FG_UPLOAD_INTERVAL_SECOND -> MINIMUM_FG_UPLOAD_INTERVAL_SECOND
            else -> i
        }
        // combineLatest fires only after both the timer and the lifecycle subject have emitted,
        // then on every tick and every visibility change; the single-thread scheduler keeps the
        // getFgDuration calls serial.
        val disposable = Flowable.combineLatest(
            Flowable.interval(0L, d, TimeUnit.SECONDS),
            lifecycleSubject.toFlowable(BackpressureStrategy.DROP),
            BiFunction<Long, Boolean, Boolean> { _, isVisible -> isVisible }
        )
            .doOnSubscribe { logFirstFgEvent() }
            .subscribeOn(scheduler)
            .observeOn(scheduler)
            .map { getFgDuration(MAXIMUM_FG_UPLOAD_INTERVAL_MILLIS) }
            .filter { it > 0L }
            .subscribe(this::logFgEvent, AnalyticsLogger::e)
        compositeDisposable.add(disposable)
    }

    companion object {
        /**
         * One hour, compared with elapsedRealtime differences.
         */
        private const val MAXIMUM_FG_UPLOAD_INTERVAL_MILLIS = 60 * 60 * 1000L
        private const val MINIMUM_FG_UPLOAD_INTERVAL_SECOND = 15L
        private const val DEFAULT_FG_UPLOAD_INTERVAL_SECOND = 30L
        private const val TAG = "FgEventDeliver"

        private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        @Volatile
        private var INSTANCE: FgEventHelper? = null

        fun getInstance(): FgEventHelper =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: FgEventHelper().also { INSTANCE = it }
            }
    }
}
