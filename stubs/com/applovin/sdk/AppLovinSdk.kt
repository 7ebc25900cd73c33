// Stand-in for the AppLovin SDK (an ad service, not rebuilt): the user id it hands to adapters.
package com.applovin.sdk

class AppLovinSdk(val userIdentifier: String? = null)
