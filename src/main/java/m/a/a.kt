package m.a

import android.util.Log

/**
 * The analytics library's logger.
 */
object a {
    private const val TAG = "GuruAnalytics"

    fun a(message: String) {
        Log.d(TAG, message)
    }

    fun d(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }
}
