/*
 * Runs four sections in a fixed order within one Robolectric test, each printing a heading and
 * then its results; nothing is asserted. The sections are the Unity-side plugins, the
 * FusionAdsPlugin bridge, ApplovinBannerAdapter and analytics. In analytics the order of calls
 * matters: an event and a user property are logged before initialize, and later steps read back
 * the rows and preferences that earlier steps produced.
 */
package com.ralvitix

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.MockAdPrivacyService
import com.moloco.sdk.adapter.applovin.ApplovinBannerAdapter
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.Banner
import com.ralvitix.artifact.Connectivity
import com.ralvitix.artifact.ConnectivityEvent
import com.ralvitix.artifact.OfflineLog
import com.ralvitix.ballsort.ScreenDensityHelper
import com.ralvitix.unity.ads.fusion.FusionAdsException
import com.ralvitix.unity.ads.fusion.FusionAdsPlugin
import com.ralvitix.unity.ads.fusion.IAnalyticsEventHandler
import com.ralvitix.unity.ads.fusion.IRelayEventHandler
import com.ralvitix.unity.ads.fusion.IRequestHandler
import com.ralvitix.unity.ads.fusion.InvokeResult
import guru.ads.fusion.FusionAdsSdk
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.utils.ResultBehavior
import guru.core.analytics.data.db.utils.TransactionResult
import guru.core.analytics.data.db.utils.runInTransactionEx
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.impl.FgEventHelper
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/**
 * The start: plays the hosts' part (Unity's C# calls, AppLovin MAX's calls into the banner adapter, the
 * game's calls into analytics) on Robolectric and prints what comes back. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * setup() takes the activity to the resumed state; the ads and banner sections use the
     * activity, and the rest use its Application.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = activity.application

    private fun section(title: String) = println("\n== $title")

    @Test
    fun run() {
        unityPlugins()
        adsBridge()
        bannerAdapter()
        analytics()
    }

    private fun unityPlugins() {
        section("Connectivity")
        val connectivity = Connectivity(app)
        println("types before: ${connectivity.checkNetConnectivity().toList()}")
        connectivity.registerListener(object : ConnectivityEvent {
            override fun OnNetConnectivityChanging(connectionTypes: Array<String>) =
                println("listener: OnNetConnectivityChanging(${connectionTypes.toList()})")
        })
        // Per ConnectivityTest, each change is then also printed as UnitySendMessage with this
        // object, this method and the comma-joined types.
        connectivity.registerBroadcastReceiver("NetworkObserver", "OnNetworkChanged")
        connectivity.startupMonitor()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Cellular plus VPN with INTERNET; ConnectivityTest reads such a set as VPN, Mobile, and
        // reads any set without INTERNET as None.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Applies the same set twice; ConnectivityTest expects an unchanged set of types to be
        // delivered only once, so no new listener line is expected after the second pass.
        repeat(2) {
            println("network changes to VPN over cellular")
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            // Runs everything queued on the main looper before the next print, as ConnectivityTest
            // does after each change.
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("types after: ${connectivity.checkNetConnectivity().toList()}")
        connectivity.shutdownMonitor()

        section("Offline logs")
        val offlineLog = OfflineLog(app)
        println("root: ${offlineLog.getLogRootDir()}")
        // 1 shl 20 is 1,048,576; the two loggers differ only in the last argument, and the printed
        // files show what each one wrote.
        offlineLog.createLogger("game", 1 shl 20, 1, false, 0)
        offlineLog.createLogger("raw", 1 shl 20, 1, false, 1)
        listOf("game", "raw").forEach { offlineLog.log(it, "level 3 solved in 12 moves") }
        // Waits 300 ms before reading, in case the records land after log returns.
        Thread.sleep(300)
        // Each logger's file is expected in the root under the logger's name; print is used rather
        // than println because the file text already ends in a newline.
        listOf("game", "raw").forEach { print("$it: " + File(offlineLog.getLogRootDir(), it).readText()) }
        offlineLog.clearLogger("game")
        println("files after clearLogger(game): ${File(offlineLog.getLogRootDir()).list()!!.sorted()}")

        section("Screen density")
        println("GetScreenDensity() = ${ScreenDensityHelper.GetScreenDensity()}")
    }

    private fun adsBridge() {
        section("Ads bridge")
        val plugin = FusionAdsPlugin(activity)
        val requests = object : IRequestHandler {
            override fun onResponse(result: InvokeResult) = println("onResponse: $result")
        }
        fun relay(name: String) = object : IRelayEventHandler {
            override fun onRelayEvent(engineId: Long, event: String, message: String) =
                println("$name relay: engine $engineId $event $message")
        }
        val analytics = object : IAnalyticsEventHandler {
            override fun onAnalyticsEvent(eventName: String, paramsJson: String) = println("analytics: $eventName $paramsJson")
        }
        // A blank profile and JSON cut short; a FusionAdsException from either is printed as code
        // and message, while any other exception ends the run.
        for (profile in listOf(" ", "{appId")) {
            try {
                plugin.initialize(1, profile, requests, relay("first"), analytics)
            } catch (e: FusionAdsException) {
                println("initialize('$profile') -> ${e.code}: ${e.message}")
            }
        }
        plugin.initialize(2, """{"appId":"ballsort"}""", requests, relay("first"), analytics)
        val nativeEngine = plugin.obtainNativeInterstitialEngine(plugin.createNativeInterstitialEngine("""{"adUnitId":"native-1"}"""))
        // Initializes again with a second relay handler after the native engine exists; the prefix
        // on the relay lines from load() shows which handler that engine reports to.
        plugin.initialize(3, """{"appId":"ballsort"}""", requests, relay("second"), analytics)
        nativeEngine.load()
        plugin.afterAcceptPrivacy()
        println("isTablet() = ${plugin.isTablet()}")
        // The values passed from here on are read back from FusionAdsSdk below, showing which ones
        // got through.
        plugin.updateUid2Token("uid2-token")
        plugin.updateOrientation(1)
        plugin.openDebugger("max")
        plugin.axonTrackEvent("level_complete", """{"level":3,"score":100}""")
        // A JSON array instead of an object; the printed axonEvents show whether it was kept.
        plugin.axonTrackEvent("level_complete", "[3]")
        val sdk = FusionAdsSdk.getInstance(activity)
        println("SDK got: uid2=${sdk.uid2Token} orientation=${sdk.orientation} debugger=${sdk.openedDebugger} axon=${sdk.axonEvents}")
        // The returned id is the only handle to the engine; obtainEngine gets the engine back
        // through its own lambda.
        val id = plugin.createEngine("""{"adUnitId":"interstitial-1"}""") { s, config -> s.createEngine(config) }
        plugin.obtainEngine(id) { s, engineId -> s.getEngine(engineId) }!!.load()
        plugin.clearEngineCaches()
        // After clearEngineCaches the id is expected to be unknown; only a FusionAdsException
        // prints, so no line here means no such exception was thrown.
        try {
            plugin.obtainEngine(id) { s, engineId -> s.getEngine(engineId) }
        } catch (e: FusionAdsException) {
            println("after clearEngineCaches: ${e.code}")
        }
    }

    private fun bannerAdapter() {
        section("Moloco banner for AppLovin MAX")
        val adapter = ApplovinBannerAdapter(AdapterLogger("MolocoAdapter"), AppLovinSdk("player-42"))
        val listener = object : MaxAdViewAdapterListener {
            override fun onAdViewAdLoaded(adView: View) {
                println("MAX: onAdViewAdLoaded(banner ${(adView as Banner).adUnitId} ${adView.size}); shown on screen")
                // setContentView replaces the activity's content, so each loaded banner takes the
                // place of the previous one.
                activity.setContentView(adView)
            }
            override fun onAdViewAdLoadFailed(error: MaxAdapterError) = println("MAX: onAdViewAdLoadFailed($error)")
            override fun onAdViewAdDisplayed() = println("MAX: onAdViewAdDisplayed()")
            override fun onAdViewAdDisplayFailed(error: MaxAdapterError) = println("MAX: onAdViewAdDisplayFailed($error)")
            override fun onAdViewAdClicked() = println("MAX: onAdViewAdClicked()")
            override fun onAdViewAdHidden() = println("MAX: onAdViewAdHidden()")
        }
        // The last pair has an empty unit id, which ApplovinBannerAdapterTest expects to be
        // reported as INVALID_CONFIGURATION through onAdViewAdLoadFailed.
        for ((format, unit) in listOf(MaxAdFormat.BANNER to "banner-1", MaxAdFormat.MREC to "mrec-1", MaxAdFormat.LEADER to "leader-1", MaxAdFormat.BANNER to "")) {
            println("load $format '$unit'")
            val type = if (format == MaxAdFormat.MREC) AdFormatType.MREC else AdFormatType.BANNER
            adapter.load(MaxAdapterResponseParameters(unit, hasUserConsent = true), format, activity, listener, type)
        }
        adapter.destroy()
        // MockAdPrivacyService()() builds the service and then invokes it, and runBlocking is
        // needed because that call suspends.
        println("MockAdPrivacyService() = ${runBlocking { MockAdPrivacyService()() }}")
    }

    private fun analytics() {
        section("Analytics")
        val analytics = GuruAnalytics.INSTANCE
        // Set first so that every code EventHandler is notified with gets printed; AnalyticsCode
        // names 1 LIFECYCLE_START, 2 LIFECYCLE_PAUSE and 3 EVENT_FG.
        EventHandler.INSTANCE.setEventHandlerCallback { code, values -> println("callback: code $code $values") }
        // Logged before initialize, so the rows printed later show what became of calls made
        // before the database was open.
        analytics.logEvent("app_open", parameters = mapOf("source" to "icon"))
        analytics.setUserProperty("theme", "dark")
        analytics.initialize(app)
        // EventInfoStore.deriveEvent copies the user properties at the moment an event becomes a
        // row, so each row's properties show which theme it saw.
        analytics.setUserProperty("theme", "light")
        analytics.logEvent("level_start", parameters = mapOf("level" to 3))
        // ProcessLifecycleOwner's lifecycle is a LifecycleRegistry, so the test can feed it
        // process events by hand.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        println("process to foreground for 42 s, then paused")
        lifecycle.handleLifecycleEvent(Event.ON_RESUME)
        Thread.sleep(300)
        // Advances Robolectric's main-looper clock by 42 s, running whatever was scheduled in that
        // window, so the foreground span ends 42 s after the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42))
        lifecycle.handleLifecycleEvent(Event.ON_PAUSE)
        Thread.sleep(300)
        val preferences = PreferencesManager.getInstance(app)
        // Prints what the foreground helper kept in preferences once the process paused.
        println("totalDurationFgEvent kept: ${preferences.totalDurationFgEvent}")
        println("foreground helper restarts")
        FgEventHelper.getInstance().start(app)
        Thread.sleep(300)
        val db = GuruAnalyticsDatabase.getInstance()
        // Raw SQL on the event table: column 0 is id, 1 is event and 2 is json, and use closes the
        // cursor.
        db.query("SELECT id, event, json FROM event ORDER BY id", null).use {
            while (it.moveToNext()) println("row ${it.getLong(0)}: ${it.getString(1)} ${it.getString(2)}")
        }
        preferences.sessionCount = 5
        preferences.userId = "player-42"
        println("preferences: sessionCount=${preferences.sessionCount} userId=${preferences.userId} adId(unset)='${preferences.adId}'")
        // Runs one transaction per ResultBehavior, each returning 7 with an IllegalStateException
        // cause; which of the Maybe's success, error or completion callbacks fires shows how each
        // behavior is reported.
        for (behavior in ResultBehavior.entries) {
            val maybe = db.runInTransactionEx({ TransactionResult(7, behavior, IllegalStateException("rolled back")) })
            maybe.subscribe({ println("$behavior -> value $it") }, { println("$behavior -> error $it (${it.cause})") }, { println("$behavior -> completed") })
        }
        // RxJava's Maybe cannot emit null, so a SUCCESS with a null value is expected to end in
        // completion.
        db.runInTransactionEx({ TransactionResult<Int>(null, ResultBehavior.SUCCESS) }).subscribe({}, {}, { println("SUCCESS(null) -> completed") })
    }
}
