/*
 * Drives FusionAdsPlugin against the Fusion SDK class in the stubs folder and checks what reaches
 * that SDK and the three handlers passed to initialize. The tests cover how the plugin parses the
 * JSON profile, engine configs and event params. They also cover which calls need a prior
 * initialize, and which failures throw a FusionAdsException with a code and which return -1.
 * Handlers append to lists, so each check compares everything received, in order.
 */
package com.ralvitix.unity.ads.fusion

import android.app.Activity
import com.applovin.sdk.AppLovinPrivacySettings
import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.engine.AdPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FusionAdsPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val plugin = FusionAdsPlugin(activity)
    /**
     * A getter, so each read fetches the SDK again; the stub hands back one instance per
     * application, so state set through the plugin is visible here.
     */
    private val sdk get() = FusionAdsSdk.getInstance(activity)
    private val responses = mutableListOf<InvokeResult>()
    private val relayEvents = mutableListOf<String>()
    private val analyticsEvents = mutableListOf<String>()

    /**
     * relayTag marks which registration's relay handler got an event, so a test can show that a
     * later initialize took over the relay events.
     */
    private fun initialize(requestId: Int, profile: String, relayTag: String = "first") = plugin.initialize(
        requestId, profile,
        object : IRequestHandler {
            override fun onResponse(result: InvokeResult) {
                responses += result
            }
        },
        object : IRelayEventHandler {
            override fun onRelayEvent(engineId: Long, event: String, message: String) {
                relayEvents += "$relayTag $event $message"
            }
        },
        object : IAnalyticsEventHandler {
            override fun onAnalyticsEvent(eventName: String, paramsJson: String) {
                analyticsEvents += "$eventName $paramsJson"
            }
        }
    )

    /**
     * Fails unless the block throws FusionAdsException and returns that exception's code string.
     */
    private fun errorCode(block: () -> Any?) = assertThrows(FusionAdsException::class.java) { block() }.code

    @Test
    fun initializeStartsTheSdkAndPassesCallsOn() {
        initialize(1, """{"appId":"ballsort"}""")
        assertEquals(listOf(InvokeResult(1, true, true, "FusionAdsSdk initialized!")), responses)
        // The profile key appId comes back as the stub's map key app_id, turned into JSON for the
        // handler.
        assertEquals(listOf("""sdk_initialized {"app_id":"ballsort"}"""), analyticsEvents)
        plugin.afterAcceptPrivacy()
        assertTrue(AppLovinPrivacySettings.hasUserConsent())
        // Robolectric's default screen is under 600 dp at its smallest width, the stub's tablet
        // threshold.
        assertFalse(plugin.isTablet())
        plugin.updateUid2Token("uid2-token")
        plugin.updateOrientation(2)
        // The platform name "max" resolves to AdPlatform.MAX.
        plugin.openDebugger("max")
        assertEquals(listOf("uid2-token", 2, AdPlatform.MAX), listOf(sdk.uid2Token, sdk.orientation, sdk.openedDebugger))

        val engine = plugin.obtainNativeInterstitialEngine(plugin.createNativeInterstitialEngine("""{"adUnitId":"native"}"""))
        // A second initialize answers "already initialized", but the relay handler it brings
        // replaces the first. Even the engine obtained earlier reports only to "second", so the
        // handler is looked up when the event fires.
        initialize(2, "{}", relayTag = "second")
        assertEquals(InvokeResult(2, true, true, "FusionAdsSdk already initialized!"), responses.last())
        engine.load()
        assertEquals(listOf("second onAdLoaded native"), relayEvents)
        // After the caches are cleared the same id can no longer be obtained.
        plugin.clearEngineCaches()
        assertEquals("ENGINE_OBTAIN_FAILED", errorCode { plugin.obtainNativeInterstitialEngine(engine.id) })
    }

    @Test
    fun badProfilesAndCallsBeforeInitializeFail() {
        // A blank profile and malformed JSON both throw before any response is sent, and the SDK
        // stays uninitialized.
        assertEquals("INVALID_ADS_PROFILE", errorCode { initialize(1, " ") })
        assertEquals("INVALID_ADS_PROFILE", errorCode { initialize(2, "{appId:") })
        assertEquals(emptyList<InvokeResult>(), responses)
        assertFalse(sdk.isInitialized())

        // Before initialize, isTablet gives false and the uid2 token is dropped without an error.
        // The native and axon calls throw SDK_NOT_INITIALIZED, while the generic createEngine and
        // obtainEngine fail with their own creation and obtain codes.
        assertFalse(plugin.isTablet())
        plugin.updateUid2Token("ignored")
        assertEquals(null, sdk.uid2Token)
        assertEquals("SDK_NOT_INITIALIZED", errorCode { plugin.axonTrackEvent("level_up", null) })
        assertEquals("SDK_NOT_INITIALIZED", errorCode { plugin.createNativeInterstitialEngine("{}") })
        assertEquals("SDK_NOT_INITIALIZED", errorCode { plugin.obtainNativeInterstitialEngine(1) })
        assertEquals("ENGINE_CREATION_FAILED", errorCode { plugin.createEngine("{}") { sdk, config -> sdk.createEngine(config) } })
        assertEquals("ENGINE_OBTAIN_FAILED", errorCode { plugin.obtainEngine(1) { sdk, id -> sdk.getEngine(id) } })
    }

    @Test
    fun axonEventsReachTheSdkWithTheirParams() {
        initialize(1, "{}")
        // Params are parsed as a JSON object into a map, and numbers come back as Double, so 3
        // arrives as 3.0.
        plugin.axonTrackEvent("level_up", """{"level":3,"mode":"hard"}""")
        plugin.axonTrackEvent("app_open", null)
        // A blank name, a JSON array and malformed JSON are each dropped without throwing, so only
        // the first two calls reach the SDK.
        plugin.axonTrackEvent(" ", """{"level":4}""")
        plugin.axonTrackEvent("level_up", "[4]")
        plugin.axonTrackEvent("level_up", "{level")
        assertEquals(
            listOf("level_up" to mapOf("level" to 3.0, "mode" to "hard"), "app_open" to null),
            sdk.axonEvents
        )
    }

    @Test
    fun enginesReportToTheRelayHandler() {
        initialize(1, "{}")
        // The creator lambda receives the SDK and the parsed config; the plugin returns the new
        // engine's id.
        val id = plugin.createEngine("""{"adUnitId":"inter"}""") { sdk, config -> sdk.createEngine(config) }
        plugin.obtainEngine(id) { sdk, engineId -> sdk.getEngine(engineId) }!!.load()
        plugin.obtainNativeInterstitialEngine(plugin.createNativeInterstitialEngine("""{"adUnitId":"native"}""")).load()
        assertEquals(listOf("first onAdLoaded inter", "first onAdLoaded native"), relayEvents)

        // Malformed config JSON, or a creator that throws, gives -1 rather than an exception.
        assertEquals(-1L, plugin.createEngine("{adUnitId") { sdk, config -> sdk.createEngine(config) })
        assertEquals(-1L, plugin.createNativeInterstitialEngine("{adUnitId"))
        assertEquals(-1L, plugin.createEngine("{}") { _, _ -> error("creator failed") })
        // An empty adUnitId makes the stub cache return no engine, and a null engine throws
        // ENGINE_CREATION_FAILED instead of giving -1.
        assertEquals("ENGINE_CREATION_FAILED", errorCode { plugin.createNativeInterstitialEngine("""{"adUnitId":""}""") })
        assertEquals("ENGINE_OBTAIN_FAILED", errorCode { plugin.obtainEngine(id + 100) { sdk, engineId -> sdk.getEngine(engineId) } })
        // An id from the generic engine kind is not found among native interstitial engines, so
        // the two kinds are looked up apart.
        assertEquals("ENGINE_OBTAIN_FAILED", errorCode { plugin.obtainNativeInterstitialEngine(id) })
    }
}
