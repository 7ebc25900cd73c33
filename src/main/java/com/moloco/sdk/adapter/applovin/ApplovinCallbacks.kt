/*
 * Builds the Moloco load and show listeners for a MAX banner adapter. Every callback logs through
 * log(), which prefixes the format's toTitlecase() text and takes the AdapterLogger's tag and
 * debug flag. It then forwards to MAX only when the given listener is a MaxAdViewAdapterListener;
 * any other listener gets the log line alone. Moloco errors shrink to MAX codes, and their
 * description is kept only in the log.
 */
package com.moloco.sdk.adapter.applovin

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxAdapterListener
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

/**
 * Turns the Moloco SDK's callbacks into MAX's ad-view listener calls.
 */
object ApplovinCallbacks {
    object Extensions {
        /**
         * Declared inside the Extensions object, so callers must bring it into scope, as
         * with(Extensions) does in the load listener.
         */
        fun MaxAdapterListener.onAdLoadFailed(error: MaxAdapterError) {
            (this as? MaxAdViewAdapterListener)?.onAdViewAdLoadFailed(error)
        }
    }

    fun createBannerShowListener(
        logger: AdapterLogger,
        listener: MaxAdapterListener,
        adFormatType: AdFormatType
    ) = object : BannerAdShowListener {
        // Cast once when the listener is built; when it is null, every show callback only logs.
        private val adView = listener as? MaxAdViewAdapterListener

        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            log(logger, adFormatType, "shown")
            adView?.onAdViewAdDisplayed()
        }

        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            log(logger, adFormatType, "show failed: ${molocoAdError.description}")
            // Any show failure becomes AD_DISPLAY_FAILED, whatever the Moloco error type.
            adView?.onAdViewAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED)
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            log(logger, adFormatType, "clicked")
            adView?.onAdViewAdClicked()
        }

        override fun onAdHidden(molocoAd: MolocoAd) {
            log(logger, adFormatType, "hidden")
            adView?.onAdViewAdHidden()
        }
    }

    fun createLoadListener(
        logger: AdapterLogger,
        listener: MaxAdapterListener,
        adFormatType: AdFormatType,
        banner: Banner
    ) = object : AdLoad.Listener {
        // Hands MAX the Banner captured at creation rather than the MolocoAd, because
        // onAdViewAdLoaded takes a View.
        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            log(logger, adFormatType, "loaded")
            (listener as? MaxAdViewAdapterListener)?.onAdViewAdLoaded(banner)
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            log(logger, adFormatType, "load failed: ${molocoAdError.description}")
            // Only a load timeout maps to TIMEOUT; AD_LOAD_FAILED or any other type becomes
            // NO_FILL.
            val error = when (molocoAdError.errorType) {
                MolocoAdError.ErrorType.AD_LOAD_TIMEOUT_ERROR -> MaxAdapterError.TIMEOUT
                else -> MaxAdapterError.NO_FILL
            }
            with(Extensions) { listener.onAdLoadFailed(error) }
        }
    }

    private fun log(logger: AdapterLogger, adFormatType: AdFormatType, message: String) {
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} $message")
    }
}
