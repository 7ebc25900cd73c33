// Stand-in for the Moloco SDK's banner: a load succeeds, and being shown on screen reports a show.
package com.moloco.sdk.publisher

import android.content.Context
import android.widget.FrameLayout

/**
 * Here load reports success at once, making no ad request, while a Moloco SDK banner load can
 * fail.
 */
class Banner internal constructor(context: Context, val adUnitId: String, val size: String) : FrameLayout(context) {
    private var showListener: BannerAdShowListener? = null
    var loadedFor: String? = null
        private set
    var isDestroyed = false
        private set

    fun setAdShowListener(listener: BannerAdShowListener?) {
        showListener = listener
    }

    fun load(userId: String?, mediationName: String, mediationVersion: String, listener: AdLoad.Listener) {
        loadedFor = "$mediationName $mediationVersion user=$userId"
        listener.onAdLoadSuccess(MolocoAd(adUnitId))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showListener?.onAdShowSuccess(MolocoAd(adUnitId))
    }

    fun destroy() {
        isDestroyed = true
        showListener = null
    }
}

data class MolocoAd(val adUnitId: String)

data class MolocoAdError(val errorType: ErrorType, val description: String) {
    enum class ErrorType { AD_LOAD_FAILED, AD_LOAD_TIMEOUT_ERROR }
}

interface AdLoad {
    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

interface BannerAdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdClicked(molocoAd: MolocoAd)
    fun onAdHidden(molocoAd: MolocoAd)
}
