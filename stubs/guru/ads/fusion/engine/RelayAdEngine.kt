// Stand-in for the Fusion ads SDK's ad engine: load() reports its events to the listener.
package guru.ads.fusion.engine

import java.util.concurrent.atomic.AtomicLong

open class RelayAdEngine(val config: AdEngineConfig) {
    interface Listener {
        fun onEvent(engineId: Long, event: String, message: String)
    }

    val id: Long = nextId.incrementAndGet()
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun load() {
        listener?.onEvent(id, "onAdLoaded", config.adUnitId)
    }

    private companion object {
        val nextId = AtomicLong()
    }
}
