// Stand-in for the Fusion ads SDK (an ad service, not rebuilt): it keeps the engines and what it was
// told, and reports one analytics event when it initializes.
package guru.ads.fusion

import android.app.Activity
import android.content.Context
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.utils.FusionAdsCache

class FusionAdsSdk private constructor(private val context: Context) {
    interface AnalyticsHandler {
        fun onAnalyticsEvent(eventName: String, params: Map<String, Any?>)
    }

    private val cache = FusionAdsCache()
    private var initialized = false
    var uid2Token: String? = null
        private set
    var orientation: Int? = null
        private set
    var openedDebugger: AdPlatform? = null
        private set
    val axonEvents = mutableListOf<Pair<String, Map<*, *>?>>()

    fun isInitialized() = initialized

    fun initialize(profile: AdsProfile, analyticsHandler: AnalyticsHandler, onDone: () -> Unit) {
        initialized = true
        analyticsHandler.onAnalyticsEvent(
            "sdk_initialized", mapOf("app_id" to profile.appId)
        )
        onDone()
    }

    fun isTablet() = context.resources.configuration.smallestScreenWidthDp >= 600

    fun updateUid2Token(token: String) {
        uid2Token = token
    }

    fun updateOrientation(orientation: Int) {
        this.orientation = orientation
    }

    fun openDebugger(platform: AdPlatform?) {
        openedDebugger = platform
    }

    fun clearCachedEngines() = cache.clear()

    fun axonTrackEvent(eventName: String, params: Map<*, *>?) {
        axonEvents += eventName to params
    }

    fun createEngine(config: AdEngineConfig): RelayAdEngine? = cache.createEngine(config)

    fun getEngine(id: Int): RelayAdEngine? = cache.getEngine(id)

    companion object {
        private var instance: FusionAdsSdk? = null

        /** One SDK per application. */
        @Synchronized
        fun getInstance(activity: Activity): FusionAdsSdk = instance?.takeIf { it.context === activity.application }
            ?: FusionAdsSdk(activity.application).also { instance = it }
    }
}
