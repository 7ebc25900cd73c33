// Stand-in for the Fusion ads SDK's profile, read from JSON.
package guru.ads.fusion.core

data class AdsProfile(val appId: String = "")
