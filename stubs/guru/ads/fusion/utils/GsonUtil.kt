// Stand-in for the Fusion ads SDK's shared Gson.
package guru.ads.fusion.utils

import com.google.gson.Gson

object GsonUtil {
    val gson = Gson()
}
