// Stand-in for the Fusion ads SDK's native interstitial engine.
package guru.ads.fusion.engine.base.fullscreennative

import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.engine.RelayAdEngine

class FullscreenNativeAdEngine(config: AdEngineConfig) : RelayAdEngine(config)
