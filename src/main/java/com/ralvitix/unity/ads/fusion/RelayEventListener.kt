package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.engine.RelayAdEngine

/**
 * Passes each event of an engine, with the engine's id, on to Unity's handler.
 */
class RelayEventListener(private val handler: IRelayEventHandler) : RelayAdEngine.Listener {
    override fun onEvent(engineId: Long, event: String, message: String) {
        handler.onRelayEvent(engineId, event, message)
    }
}
