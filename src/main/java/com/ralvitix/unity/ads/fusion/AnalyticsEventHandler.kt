package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.utils.GsonUtil

/**
 * Passes each analytics event of the SDK on to Unity's handler.
 */
class AnalyticsEventHandler(private val handler: IAnalyticsEventHandler) : FusionAdsSdk.AnalyticsHandler {
    override fun onAnalyticsEvent(eventName: String, params: Map<String, Any?>) {
        handler.onAnalyticsEvent(eventName, GsonUtil.gson.toJson(params))
    }
}
