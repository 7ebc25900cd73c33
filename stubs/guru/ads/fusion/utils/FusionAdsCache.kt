// Stand-in for the Fusion ads SDK's engine cache. No engine is made for a blank ad unit id.
package guru.ads.fusion.utils

import android.util.SparseArray
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.engine.base.fullscreennative.FullscreenNativeAdEngine

class FusionAdsCache {
    private val engines = SparseArray<RelayAdEngine>()
    private val fullscreenNativeAdEngines = SparseArray<FullscreenNativeAdEngine>()

    fun createEngine(config: AdEngineConfig): RelayAdEngine? =
        config.takeIf { it.adUnitId.isNotBlank() }?.let { RelayAdEngine(it) }?.also { engines.put(it.id.toInt(), it) }

    fun createFullscreenNativeAdEngine(config: AdEngineConfig): FullscreenNativeAdEngine? =
        config.takeIf { it.adUnitId.isNotBlank() }?.let { FullscreenNativeAdEngine(it) }
            ?.also { fullscreenNativeAdEngines.put(it.id.toInt(), it) }

    fun getEngine(id: Int): RelayAdEngine? = engines[id]

    fun getFullscreenNativeAdEngine(id: Int): FullscreenNativeAdEngine? = fullscreenNativeAdEngines[id]

    fun clear() {
        engines.clear()
        fullscreenNativeAdEngines.clear()
    }
}
