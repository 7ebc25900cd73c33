/*
 * Robolectric tests of ApplovinBannerAdapter and ApplovinCallbacks. A recording
 * MaxAdViewAdapterListener appends each call to calls as text and each loaded Banner to banners,
 * so every test compares one ordered list.
 */
package com.moloco.sdk.adapter.applovin

import android.app.Activity
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.MolocoAdError.ErrorType
import com.moloco.sdk.publisher.MolocoPrivacy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplovinBannerAdapterTest {
    /**
     * The test runs on Robolectric's main thread, so Activity.runOnUiThread, as Banner.loadAd uses
     * it, runs its block at once instead of posting it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val logger = AdapterLogger("MolocoAdapter")
    /**
     * The SDK's user id, user-7, is expected to reach each banner load, as loadedFor shows below.
     */
    private val adapter = ApplovinBannerAdapter(logger, AppLovinSdk("user-7"))
    private val banners = mutableListOf<Banner>()
    private val calls = mutableListOf<String>()
    private val listener = object : MaxAdViewAdapterListener {
        override fun onAdViewAdLoaded(adView: View) {
            banners += adView as Banner
            calls += "loaded ${adView.size}"
        }

        override fun onAdViewAdLoadFailed(error: MaxAdapterError) {
            calls += "load failed ${error.message}"
        }

        override fun onAdViewAdDisplayed() {
            calls += "displayed"
        }

        override fun onAdViewAdDisplayFailed(error: MaxAdapterError) {
            calls += "display failed ${error.message}"
        }

        override fun onAdViewAdClicked() {
            calls += "clicked"
        }

        override fun onAdViewAdHidden() {
            calls += "hidden"
        }
    }

    /**
     * Only MREC maps to AdFormatType.MREC, while BANNER and LEADER both load as BANNER;
     * do-not-sell is always false, and consent defaults to null.
     */
    private fun load(placementId: String, format: MaxAdFormat, consent: Boolean? = null) = adapter.load(
        MaxAdapterResponseParameters(placementId, hasUserConsent = consent, isDoNotSell = false),
        format, activity, listener, if (format == MaxAdFormat.MREC) AdFormatType.MREC else AdFormatType.BANNER
    )

    @Test
    fun eachFormatLoadsThroughItsCreatorWithPrivacyApplied() {
        load("unit-1", MaxAdFormat.MREC, consent = true)
        load("unit-2", MaxAdFormat.LEADER)
        load("unit-3", MaxAdFormat.BANNER)
        // Each MAX format gets its own size, in load order: MREC 300x250, LEADER 728x90, BANNER
        // 320x50.
        assertEquals(listOf("loaded 300x250", "loaded 728x90", "loaded 320x50"), calls)
        // The mediation name, MOLOCO_MAX_VERSION 1.0.0 and the SDK's user all reach the load of
        // banners[0], the MREC.
        assertEquals("MOLOCO_SDK_MAX 1.0.0 user=user-7", banners[0].loadedFor)
        // The settings (consent, age-restricted, do-not-sell) match the last load only: consent
        // true from unit-1 was overwritten by the null of the later loads.
        assertEquals(MolocoPrivacy.PrivacySettings(null, null, false), MolocoPrivacy.privacySettings)
        adapter.destroy()
        // destroy() is expected to destroy the most recently loaded banner, the 320x50 one.
        assertTrue(banners[2].isDestroyed)
    }

    @Test
    fun failedCreationReportsInvalidConfiguration() {
        load("unit-1", MaxAdFormat.BANNER)
        // An empty placement id is expected to fail banner creation, and the failure is reported
        // as INVALID_CONFIGURATION.
        load("", MaxAdFormat.MREC, consent = true)
        assertEquals(listOf("loaded 320x50", "load failed ${MaxAdapterError.INVALID_CONFIGURATION.message}"), calls)
        // Consent true from the failed load shows that privacy is set before creation is tried.
        assertEquals(MolocoPrivacy.PrivacySettings(true, null, false), MolocoPrivacy.privacySettings)
        adapter.destroy()
        // After that failed load, destroy() leaves the earlier banner alone.
        assertFalse(banners[0].isDestroyed)
    }

    @Test
    fun callbacksMapMolocoEventsToMax() {
        val banner = Moloco.createBanner(activity, "unit-1")!!
        val load = ApplovinCallbacks.createLoadListener(logger, listener, AdFormatType.BANNER, banner)
        // A timeout maps to TIMEOUT, whose message is Timeout, and AD_LOAD_FAILED maps to NO_FILL.
        load.onAdLoadFailed(MolocoAdError(ErrorType.AD_LOAD_TIMEOUT_ERROR, "slow"))
        load.onAdLoadFailed(MolocoAdError(ErrorType.AD_LOAD_FAILED, "empty"))
        val ad = MolocoAd("unit-1")
        with(ApplovinCallbacks.createBannerShowListener(logger, listener, AdFormatType.BANNER)) {
            onAdShowSuccess(ad)
            onAdClicked(ad)
            onAdHidden(ad)
            // A show failure maps to AD_DISPLAY_FAILED even when it carries a load error type.
            onAdShowFailed(MolocoAdError(ErrorType.AD_LOAD_FAILED, "gone"))
        }
        assertEquals(
            listOf("load failed Timeout", "load failed No Fill", "displayed", "clicked", "hidden", "display failed Ad Display Failed"),
            calls
        )
    }
}
