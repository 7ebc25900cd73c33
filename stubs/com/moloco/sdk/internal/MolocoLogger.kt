// Stand-in for the Moloco SDK's logger.
package com.moloco.sdk.internal

import android.util.Log

object MolocoLogger {
    fun adapter(tag: String, isDebugBuild: Boolean, msg: String) {
        if (isDebugBuild) Log.d(tag, msg) else Log.i(tag, msg)
    }
}
