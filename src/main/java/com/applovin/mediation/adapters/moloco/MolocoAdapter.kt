package com.applovin.mediation.adapters.moloco

import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.moloco.sdk.publisher.MolocoPrivacy

const val MOLOCO_MAX_VERSION = "1.0.0"

/**
 * Passes the privacy answers of the MAX parameters on to the Moloco SDK.
 */
fun setPrivacy(parameters: MaxAdapterResponseParameters) {
    MolocoPrivacy.setPrivacy(
        MolocoPrivacy.PrivacySettings(parameters.hasUserConsent, parameters.isAgeRestrictedUser, parameters.isDoNotSell)
    )
}
