// Stand-in for AppLovin MAX's adapter errors.
package com.applovin.mediation.adapter

/**
 * NO_FILL here has code 1, unlike AppLovin MAX, where it is 204.
 */
data class MaxAdapterError(val code: Int, val message: String) {
    companion object {
        val NO_FILL = MaxAdapterError(1, "No Fill")
        val TIMEOUT = MaxAdapterError(2, "Timeout")
        val INVALID_CONFIGURATION = MaxAdapterError(3, "Invalid Configuration")
        val AD_DISPLAY_FAILED = MaxAdapterError(4, "Ad Display Failed")
    }
}
