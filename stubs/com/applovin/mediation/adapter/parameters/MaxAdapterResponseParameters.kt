// Stand-in for AppLovin MAX's response parameters: the placement id and the privacy answers.
package com.applovin.mediation.adapter.parameters

class MaxAdapterResponseParameters(
    val thirdPartyAdPlacementId: String,
    val hasUserConsent: Boolean? = null,
    val isAgeRestrictedUser: Boolean? = null,
    val isDoNotSell: Boolean? = null
)
