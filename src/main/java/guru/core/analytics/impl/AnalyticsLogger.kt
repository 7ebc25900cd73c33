/*
 * Logcat helpers under the tag GuruAnalytics: d writes debug text, and e writes a throwable with
 * its stack trace.
 */
package guru.core.analytics.impl

import android.util.Log

/**
 * The analytics library's logger.
 */
internal object AnalyticsLogger {
    private const val TAG = "GuruAnalytics"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }
}
