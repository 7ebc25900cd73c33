package com.ralvitix.unity.ads.fusion

/**
 * Receives the SDK's analytics events, their parameters as a JSON object; Unity's side implements it
 * as a proxy.
 */
interface IAnalyticsEventHandler {
    fun onAnalyticsEvent(eventName: String, paramsJson: String)
}
