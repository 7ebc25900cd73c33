package com.moloco.sdk.adapter

import android.app.Activity
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner

private const val TAG = "MolocoAdapter"

/**
 * Hands the load of this banner on to the Moloco SDK, on the activity's UI thread, naming the
 * mediation that asks for it.
 */
fun Banner.loadAd(
    activity: Activity,
    adFormatType: AdFormatType,
    adUnitId: String,
    userId: String?,
    mediationName: String,
    mediationVersion: String,
    listener: AdLoad.Listener
) {
    MolocoLogger.adapter(TAG, false, "$mediationName $mediationVersion loads ${adFormatType.toTitlecase()} $adUnitId")
    activity.runOnUiThread { load(userId, mediationName, mediationVersion, listener) }
}
