// Stand-in for the AppLovin SDK's privacy settings: keeps the consent it is given.
package com.applovin.sdk

object AppLovinPrivacySettings {
    private var userConsent = false

    fun setHasUserConsent(hasUserConsent: Boolean) {
        userConsent = hasUserConsent
    }

    fun hasUserConsent() = userConsent
}
