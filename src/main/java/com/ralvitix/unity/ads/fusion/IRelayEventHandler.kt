package com.ralvitix.unity.ads.fusion

/**
 * Receives the events of the ad engines; Unity's side implements it as a proxy.
 */
interface IRelayEventHandler {
    fun onRelayEvent(engineId: Long, event: String, message: String)
}
