// Stand-in for the Moloco SDK (an ad service, not rebuilt): creates banners, none for an empty ad
// unit id, and keeps the privacy settings it is given.
package com.moloco.sdk.publisher

import android.app.Activity

object Moloco {
    fun createBanner(activity: Activity, adUnitId: String) = create(activity, adUnitId, "320x50")

    fun createBannerTablet(activity: Activity, adUnitId: String) = create(activity, adUnitId, "728x90")

    fun createMREC(activity: Activity, adUnitId: String) = create(activity, adUnitId, "300x250")

    private fun create(activity: Activity, adUnitId: String, size: String) =
        if (adUnitId.isEmpty()) null else Banner(activity, adUnitId, size)
}

object MolocoPrivacy {
    data class PrivacySettings(val isUserConsent: Boolean?, val isAgeRestrictedUser: Boolean?, val isDoNotSell: Boolean?)

    var privacySettings = PrivacySettings(null, null, null)
        private set

    fun setPrivacy(settings: PrivacySettings) {
        privacySettings = settings
    }
}
