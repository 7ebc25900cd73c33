package guru.core.analytics.handler

/**
 * The codes that EventHandler hands to the caller's callback.
 */
object AnalyticsCode {
    const val LIFECYCLE_START = 1
    const val LIFECYCLE_PAUSE = 2
    const val EVENT_FG = 3
}
