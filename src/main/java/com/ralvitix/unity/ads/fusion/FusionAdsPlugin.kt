/*
 * Bridges a host app to FusionAdsSdk. initialize stores the host's three handlers, parses the
 * AdsProfile JSON and starts the SDK. It only records the SDK in _fusionAdsSdk once initialization
 * completes, and until then most later calls do nothing or throw. Engines are created or looked up
 * by numeric id through caller-supplied lambdas, or through the SDK's internal cache read by
 * reflection. Each engine handed out gets a RelayEventListener bound to the current relay handler.
 * The Activity is held weakly, so any call that needs it can fail with NO_ACTIVITY once it has
 * been collected.
 */
package com.ralvitix.unity.ads.fusion

import android.app.Activity
import android.util.Log
import android.util.SparseArray
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.gson.reflect.TypeToken
import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.engine.base.fullscreennative.FullscreenNativeAdEngine
import guru.ads.fusion.utils.FusionAdsCache
import guru.ads.fusion.utils.GsonUtil
import java.lang.ref.WeakReference

class FusionAdsPlugin(activity: Activity) {

    // Interfaces

    @Volatile
    private lateinit var _requestHandler: IRequestHandler
    /**
     * Like the other lateinit handlers, this is only assigned in initialize, and reading it before
     * that throws UninitializedPropertyAccessException.
     */
    @Volatile
    private lateinit var _relayEngineEventHandler: IRelayEventHandler
    @Volatile
    private lateinit var _analyticsEventHandler: IAnalyticsEventHandler

    // FusionAdsSdk 单例实例
    @Volatile
    private var _fusionAdsSdk: FusionAdsSdk? = null

    // Activity引用 - 使用弱引用避免内存泄漏
    private val _activityRef = WeakReference(activity)

    /**
     * Sets AppLovin's user-consent flag to true; there is no path here that sets it back to false.
     */
    fun afterAcceptPrivacy() {
        logInfo("开启自定义隐私政策")
        AppLovinPrivacySettings.setHasUserConsent(true)
    }

    /**
     * Reports the result through requestHandler.onResponse with requestId, but only for SDK-stage
     * outcomes. A blank or unparsable profile throws without any response.
     */
    fun initialize(
        requestId: Int,
        adsProfileJsonString: String,
        requestHandler: IRequestHandler,
        relayEventHandler: IRelayEventHandler,
        analyticsEventHandler: IAnalyticsEventHandler
    ) {
        // 设置所有回调函数指针
        synchronized(this) {
            // The handlers are stored before any validation, so they stay replaced even if this
            // call later throws.
            _requestHandler = requestHandler
            _relayEngineEventHandler = relayEventHandler
            _analyticsEventHandler = analyticsEventHandler
        }

        if (adsProfileJsonString.isBlank()) {
            logWarn("AdsProfile is null or empty!")
            throw FusionAdsException("INVALID_ADS_PROFILE", "AdsProfile is null or empty!")
        }

        // A lateinit local lets the parsed profile be used after the try block, while any parse
        // exception is turned into INVALID_ADS_PROFILE.
        lateinit var adsProfile: AdsProfile
        try {
            adsProfile = GsonUtil.gson.fromJson(adsProfileJsonString, AdsProfile::class.java)
        } catch (e: Exception) {
            val errorMessage = "Failed to parse AdsProfile JSON: ${e.message}"
            logError(errorMessage)
            throw FusionAdsException("INVALID_ADS_PROFILE", errorMessage)
        }

        try {
            logInfo("Requesting FusionAdsSdk initialization")

            // Runs inside the try, so a missing Activity is reported to requestHandler as failed
            // and rethrown as SDK_INITIALIZATION_FAILED.
            val activity = assertActivityIsReady()

            val sdk = FusionAdsSdk.getInstance(activity)

            // 如果SDK已经初始化，可以直接调用回调
            if (sdk.isInitialized()) {
                // On a repeat call the new adsProfile is not applied, but the newly passed
                // handlers are already stored above.
                logWarn("request initialize while sdk already initialized! latter initialization and AdsProfile would be ignored!")
                _fusionAdsSdk = sdk
                // Native interstitial engines cached from earlier calls still hold listeners
                // wrapping the old relay handler, so they are rebound to the new one.
                rebindNativeInterstitialRelayListeners(sdk)
                requestHandler.onResponse(InvokeResult(requestId, true, true, "FusionAdsSdk already initialized!"))
            } else {
                logInfo("Initializing FusionAdsSdk with AdsProfile: $adsProfile")

                val analyticsHandler = AnalyticsEventHandler(_analyticsEventHandler)
                // The success response is sent from the completion callback, not when this method
                // returns.
                sdk.initialize(adsProfile, analyticsHandler) {
                    logInfo("FusionAdsSdk initialized!")
                    // Assigned only here, so between the call and the callback the rest of the
                    // class sees the SDK as absent.
                    _fusionAdsSdk = sdk
                    // 通知 Unity 初始化成功
                    requestHandler.onResponse(InvokeResult(requestId, true, true, "FusionAdsSdk initialized!"))
                }
            }

        } catch (exception: Exception) {
            // Any exception from the Activity check, getInstance or sdk.initialize ends here; the
            // host gets both a failed response and a thrown exception.
            val errorMessage = "Failed to initialize FusionAdsSdk: ${exception.message}"
            logError(errorMessage)

            requestHandler.onResponse(
                InvokeResult(requestId, false, false, errorMessage, "SDK_INITIALIZATION_FAILED")
            )
            throw FusionAdsException("SDK_INITIALIZATION_FAILED", errorMessage)
        }
    }

    fun isTablet(): Boolean {
        assertActivityIsReady()
        // Returns false, without throwing, when the SDK is not yet initialized.
        return _fusionAdsSdk?.isTablet() == true
    }

    fun updateUid2Token(uid2Token: String) {
        // This and the next three wrappers silently do nothing until initialization completes.
        _fusionAdsSdk?.updateUid2Token(uid2Token)
    }

    fun updateOrientation(orientation: Int) {
        _fusionAdsSdk?.updateOrientation(orientation)
    }

    fun openDebugger(adPlatformName: String) {
        _fusionAdsSdk?.openDebugger(AdPlatform.fromName(adPlatformName))
    }

    fun clearEngineCaches() {
        _fusionAdsSdk?.clearCachedEngines()
    }

    /**
     * 自定义事件：通过 Axon 上报自定义事件
     *
     * @param eventName 事件名称，例如："button_clicked"、"level_completed" 等
     * @param paramsJsonString 可选参数，事件参数的 JSON 字符串，例如：{"level": 1, "score": 100}
     * @throws FusionAdsException 当 Activity 未准备好或 SDK 未初始化时抛出异常
     */
    fun axonTrackEvent(eventName: String, paramsJsonString: String?) {
        // Both checks run before the blank-name check, so a blank event sent before initialization
        // still throws.
        assertActivityIsReady()
        assertSdkIsReady()

        if (eventName.isBlank()) {
            logWarn("axonTrackEvent ignored: eventName is blank")
            return
        }

        // Null or blank JSON sends the event with null params. Invalid JSON drops the whole event
        // rather than sending it without params.
        val params: Map<*, *>? = if (!paramsJsonString.isNullOrBlank()) {
            try {
                // A TypeToken carries the generic Map type to Gson.
                val mapType = object : TypeToken<Map<*, *>>() {}.type
                GsonUtil.gson.fromJson<Map<*, *>>(paramsJsonString, mapType)
            } catch (e: Throwable) {
                logWarn("axonTrackEvent ignored: invalid paramsJsonString")
                return
            }
        } else {
            null
        }

        // The safe call is not expected to skip, since assertSdkIsReady has already thrown when
        // the SDK is null.
        _fusionAdsSdk?.axonTrackEvent(eventName, params)
    }

    // Internal

    internal fun logError(message: String) {
        Log.e(TAG, message)
    }

    internal fun logWarn(message: String) {
        Log.w(TAG, message)
    }

    internal fun logInfo(message: String) {
        Log.i(TAG, message)
    }

    internal fun logDebug(message: String) {
        Log.d(TAG, message)
    }

    /**
     * 验证Activity是否有效，未获取到则抛出异常
     * @return 有效的Activity实例
     * @throws FusionAdsException 当Activity为null时抛出
     */
    internal fun assertActivityIsReady(): Activity {
        // Returns a strong reference valid for the caller's use; the weak reference itself is
        // never cleared here.
        return _activityRef.get() ?: run {
            val errorMessage = "Activity已被回收，请重新获取有效Activity"
            logWarn(errorMessage)
            throw FusionAdsException("NO_ACTIVITY", errorMessage)
        }
    }

    /**
     * 验证SDK是否已初始化，未初始化则抛出异常
     * @throws FusionAdsException 当SDK未初始化时抛出
     */
    internal fun assertSdkIsReady() {
        if (_fusionAdsSdk == null) {
            val errorMessage = "FusionAdsSdk尚未初始化，请先初始化SDK"
            logWarn(errorMessage)
            throw FusionAdsException("SDK_NOT_INITIALIZED", errorMessage)
        }
    }

    /**
     * Each call creates a fresh RelayEventListener around whichever relay handler is stored at
     * that moment and sets it on the engine.
     */
    private fun bindRelayListener(engine: RelayAdEngine) {
        engine.setListener(RelayEventListener(_relayEngineEventHandler))
    }

    /**
     * Reads the SDK's declared field "cache" by reflection. A null or wrongly typed value and any
     * reflection error both become ENGINE_OBTAIN_FAILED.
     */
    private fun obtainFusionAdsCache(sdk: FusionAdsSdk): FusionAdsCache {
        try {
            val cacheField = FusionAdsSdk::class.java.getDeclaredField("cache")
            cacheField.isAccessible = true
            return cacheField.get(sdk) as? FusionAdsCache ?: run {
                val errorMessage = "Failed to cast FusionAdsSdk cache field to FusionAdsCache"
                logError(errorMessage)
                throw FusionAdsException("ENGINE_OBTAIN_FAILED", errorMessage)
            }
        } catch (e: Exception) {
            // The FusionAdsException from the cast branch is rethrown as is, so it is not wrapped
            // a second time with a different message.
            when (e) {
                is FusionAdsException -> throw e
                else -> {
                    val errorMessage = "Failed to obtain FusionAdsCache from FusionAdsSdk: ${e.message}"
                    logError(errorMessage)
                    throw FusionAdsException("ENGINE_OBTAIN_FAILED", errorMessage)
                }
            }
        }
    }

    /**
     * Best effort: every failure, including one from obtainFusionAdsCache, is only logged as a
     * warning, and initialization continues.
     */
    private fun rebindNativeInterstitialRelayListeners(sdk: FusionAdsSdk) {
        runCatching {
            val cache = obtainFusionAdsCache(sdk)

            val engineCacheField = FusionAdsCache::class.java.getDeclaredField("fullscreenNativeAdEngines")
            engineCacheField.isAccessible = true
            // A null field leaves the runCatching block early, so no count is logged.
            val engines = engineCacheField.get(cache) as? SparseArray<*> ?: run {
                logWarn("Failed to rebind native interstitial relay listeners: fullscreenNativeAdEngines is null")
                return@runCatching
            }

            // Walks the SparseArray by position, not by key. Values that are not
            // FullscreenNativeAdEngine are skipped, yet the log below counts every entry.
            for (index in 0 until engines.size()) {
                (engines.valueAt(index) as? FullscreenNativeAdEngine)?.let { bindRelayListener(it) }
            }
            logInfo("Rebound relay listeners for ${engines.size()} cached native interstitial engine(s)")
        }.onFailure {
            logWarn("Failed to rebind native interstitial relay listeners: ${it.message}")
        }
    }

    /**
     * Returns the new engine's id, or -1 when the config does not parse or the creator throws a
     * non-FusionAdsException. A FusionAdsException propagates to the caller instead.
     */
    internal fun <T : RelayAdEngine> createEngine(
        engineConfigJsonString: String,
        engineCreator: (FusionAdsSdk, AdEngineConfig) -> T?
    ): Long {

        // 解析AdEngineConfig
        lateinit var strategyConfig: AdEngineConfig
        try {
            logInfo("Creating engine with config: $engineConfigJsonString")
            strategyConfig = GsonUtil.gson.fromJson(engineConfigJsonString, AdEngineConfig::class.java)
        } catch (e: Exception) {
            logError("Failed to parse AdEngineConfig JSON: ${e.message}")
            return -1
        }

        try {
            // 根据广告类型创建对应的引擎
            val engine: T? = _fusionAdsSdk?.let { engineCreator(it, strategyConfig) }

            if (engine == null) {
                logError("Failed to create ad engine - creation function returned nil")
                throw FusionAdsException("ENGINE_CREATION_FAILED", "Failed to create ad engine - creation function returned nil")
            }

            // The listener is bound before the id is returned, so the host can receive events for
            // this engine from the start.
            bindRelayListener(engine)

            return engine.id

        } catch (e: Exception) {
            when (e) {
                is FusionAdsException -> throw e
                else ->  logError("Failed to create engine in engineCreator with message: ${e.message}")
            }
        }

        return -1
    }

    /**
     * Mirrors createEngine but builds a fullscreen native engine from the reflected cache.
     */
    internal fun createNativeInterstitialEngine(engineConfigJsonString: String): Long {
        lateinit var strategyConfig: AdEngineConfig
        try {
            logInfo("Creating native interstitial engine with config: $engineConfigJsonString")
            strategyConfig = GsonUtil.gson.fromJson(engineConfigJsonString, AdEngineConfig::class.java)
        } catch (e: Exception) {
            logError("Failed to parse AdEngineConfig JSON: ${e.message}")
            return -1
        }

        try {
            // Unlike createEngine, a missing SDK is reported as SDK_NOT_INITIALIZED.
            val sdk = _fusionAdsSdk ?: throw FusionAdsException("SDK_NOT_INITIALIZED", "FusionAdsSdk尚未初始化，请先初始化SDK")
            // Cache lookup failures are FusionAdsException and so are rethrown by the catch below.
            val cache = obtainFusionAdsCache(sdk)
            val engine = cache.createFullscreenNativeAdEngine(strategyConfig)

            if (engine == null) {
                logError("Failed to create native interstitial ad engine - creation function returned nil")
                throw FusionAdsException("ENGINE_CREATION_FAILED", "Failed to create native interstitial ad engine - creation function returned nil")
            }

            bindRelayListener(engine)
            return engine.id
        } catch (e: Exception) {
            when (e) {
                is FusionAdsException -> throw e
                else -> logError("Failed to create native interstitial engine with message: ${e.message}")
            }
        }

        return -1
    }

    /**
     * Throws ENGINE_OBTAIN_FAILED when the SDK is absent or the getter returns null.
     */
    internal fun <T> obtainEngine(
        id: Long,
        engineGetter: (FusionAdsSdk, Int) -> T?
    ): T {

        _fusionAdsSdk?.let {
            // The id is narrowed with toInt, which keeps the low 32 bits, so 4294967297 becomes 1.
            // The return inside the lambda exits obtainEngine itself.
            engineGetter(it, id.toInt())?.let { adEngine -> return adEngine }
        }

        val errorMessage = "Failed to obtain engine in engineGetter with id: $id"
        logError(errorMessage)
        throw FusionAdsException("ENGINE_OBTAIN_FAILED", errorMessage)
    }

    /**
     * Fetches the engine by id from the reflected cache and rebinds its relay listener on every
     * lookup, so it reports to the current handler.
     */
    internal fun obtainNativeInterstitialEngine(id: Long): FullscreenNativeAdEngine {
        val sdk = _fusionAdsSdk ?: run {
            val errorMessage = "FusionAdsSdk尚未初始化，请先初始化SDK"
            logWarn(errorMessage)
            throw FusionAdsException("SDK_NOT_INITIALIZED", errorMessage)
        }

        val cache = obtainFusionAdsCache(sdk)
        val engine = cache.getFullscreenNativeAdEngine(id.toInt()) ?: run {
            val errorMessage = "Failed to obtain native interstitial engine with id: $id"
            logError(errorMessage)
            throw FusionAdsException("ENGINE_OBTAIN_FAILED", errorMessage)
        }
        bindRelayListener(engine)
        return engine
    }

    companion object {
        /**
         * Log tag shared by all of the log helpers.
         */
        const val TAG = "FusionAdsPlugin"
    }

}
