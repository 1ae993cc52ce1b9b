/*
 * Adapts a Google Mobile Ads AdView to the mediation banner interface. Construction sizes the
 * view, sets the placement id parsed from the server parameters and registers this object as the
 * view's listener; loadAd then starts the request. On success this object goes to the load
 * callback, and the banner callback it returns receives later impressions and clicks.
 */
package com.adsdk.core

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration

class AdmobBannerAd(adConfiguration : MediationBannerAdConfiguration,adLoadCallback: MediationAdLoadCallback<MediationBannerAd,MediationBannerAdCallback>) :
    AdListener(), MediationBannerAd {
    private val adConfiguration: MediationBannerAdConfiguration = adConfiguration
    private val adLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> = adLoadCallback
    private val adView: AdView
    /**
     * Null until onAdLoaded, so impressions or clicks that arrive before a successful load are
     * dropped.
     */
    private var bannerCallback: MediationBannerAdCallback? = null

    private val context: Context
        get() = this.adConfiguration.getContext()

    private val placementId: String
        get() = AdmobUtils.parsePlacementId(this.adConfiguration)


    fun loadAd() {
        // An empty id, from a missing parameter or unreadable JSON, fails the load at once with
        // code 101 and sends no request.
        if(!TextUtils.isEmpty(placementId)) {
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } else {
            val adError = AdmobUtils.createAdError(
                101,
                "Failed to load banner ad from Admob. Missing or invalid Placement ID.")
            Log.e(AdmobUtils.TAG, adError.toString())
            adLoadCallback.onFailure(adError)
        }
    }

    /**
     * Runs after the property initializers above, so adConfiguration is already set when the
     * context and placementId getters read it.
     */
    init {
        adView = AdView(context)
        adView.adUnitId = placementId
        adView.setAdSize(this.adConfiguration.getAdSize())
        adView.adListener = this
    }

    override fun getView(): View {
        return adView
    }

    override fun onAdLoaded() {
        bannerCallback = adLoadCallback.onSuccess(this)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adLoadCallback.onFailure(adError)
    }

    override fun onAdImpression() {
        bannerCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        bannerCallback?.reportAdClicked()
    }
}
