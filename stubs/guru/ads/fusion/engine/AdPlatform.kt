// Stand-in for the Fusion ads SDK's ad platforms.
package guru.ads.fusion.engine

enum class AdPlatform {
    MAX, ADMOB;

    companion object {
        fun fromName(name: String): AdPlatform? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
