// Stand-in for AppLovin MAX's adapter listeners: the base type and the ad-view one.
package com.applovin.mediation.adapter.listeners

import android.view.View
import com.applovin.mediation.adapter.MaxAdapterError

interface MaxAdapterListener

interface MaxAdViewAdapterListener : MaxAdapterListener {
    fun onAdViewAdLoaded(adView: View)
    fun onAdViewAdLoadFailed(error: MaxAdapterError)
    fun onAdViewAdDisplayed()
    fun onAdViewAdDisplayFailed(error: MaxAdapterError)
    fun onAdViewAdClicked()
    fun onAdViewAdHidden()
}
