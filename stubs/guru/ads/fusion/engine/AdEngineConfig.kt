// Stand-in for the Fusion ads SDK's engine configuration, read from JSON.
package guru.ads.fusion.engine

data class AdEngineConfig(val adUnitId: String = "")
