/*
 * Bridges a mediation banner request to the Moloco SDK. The load method picks a banner kind from
 * the requested format, applies privacy settings from the parameters, attaches show and load
 * listeners, and starts the load. If no banner could be created, it reports an
 * invalid-configuration failure instead. The created banner, or null, is kept so destroy can
 * release it, so destroy only has an effect after a load has stored a banner.
 */
package com.moloco.sdk.adapter.applovin

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.moloco.MOLOCO_MAX_VERSION
import com.applovin.mediation.adapters.moloco.setPrivacy
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.Moloco

class ApplovinBannerAdapter(
    private val logger: AdapterLogger,
    private val applovinSdk: AppLovinSdk
) {

    /**
     * Holds the banner from the last load call, and is null before any load or when creation
     * failed.
     */
    private var bannerAd: Banner? = null

    fun destroy() {
        bannerAd?.destroy()
    }

    fun load(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        listener: MaxAdapterListener,
        adFormatType: AdFormatType
    ) {
        val adUnitId = parameters.thirdPartyAdPlacementId.also {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} $it")
        }

        setPrivacy(parameters)

        // MREC and LEADER get their own factories, and any other format falls back to
        // createBanner.
        val mlBanner = when (adFormat) {
            MaxAdFormat.MREC -> {
                Moloco.createMREC(activity, adUnitId)
            }
            MaxAdFormat.LEADER -> {
                Moloco.createBannerTablet(activity, adUnitId)
            }
            else -> {
                Moloco.createBanner(activity, adUnitId)
            }
        }

        // Because apply returns the banner itself, the failure branch below runs only when the
        // factory returned null.
        mlBanner?.apply {
            val userId = applovinSdk.userIdentifier
            setAdShowListener(ApplovinCallbacks.createBannerShowListener(logger, listener, adFormatType))
            loadAd(
                activity,
                adFormatType,
                adUnitId,
                userId,
                "MOLOCO_SDK_MAX",
                MOLOCO_MAX_VERSION,
                ApplovinCallbacks.createLoadListener(logger, listener, adFormatType, this)
            )
        } ?: with(ApplovinCallbacks.Extensions) {
            listener.onAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
        }

        // Stored even when null, so a later destroy then does nothing.
        bannerAd = mlBanner
    }
}
