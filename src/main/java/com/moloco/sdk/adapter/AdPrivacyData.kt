/*
 * Advertising id together with whether limit-ad-tracking is turned on.
 */
package com.moloco.sdk.adapter

data class AdPrivacyData(val advertisingId: String, val isLimitAdTrackingEnabled: Boolean)
