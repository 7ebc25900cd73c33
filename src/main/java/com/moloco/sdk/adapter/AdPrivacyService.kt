/*
 * A suspending provider of AdPrivacyData, called directly as service() through invoke.
 */
package com.moloco.sdk.adapter

internal interface AdPrivacyService {
    suspend operator fun invoke(): AdPrivacyData
}
