/*
 * Loads a Google native ad for mediation and reports it to the load callback as a separate
 * AdmobNativeAdMapper, not as this object. loadAd builds an AdLoader for the parsed placement id.
 * Its native-ad handler wraps the result and passes it to the load callback, then keeps the native
 * callback that comes back. The listener uses that callback to forward impressions and clicks, and
 * sends load errors to the same load callback.
 */
package com.adsdk.core

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdmobNativeAdLoader(adConfiguration: MediationNativeAdConfiguration, adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>) :
    UnifiedNativeAdMapper() {
    private val adConfiguration: MediationNativeAdConfiguration = adConfiguration
    private val adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> =
        adLoadCallback
    /**
     * Stays null until a native ad arrives, so impressions or clicks before then are ignored.
     */
    private var nativeAdCallback: MediationNativeAdCallback? = null
    private val context: Context
        get() = this.adConfiguration.getContext()

    private val placementId: String
        get() = AdmobUtils.parsePlacementId(this.adConfiguration)


    fun loadAd() {
        // With an empty placement id no AdLoader is built, and the load fails immediately with
        // code 101.
        if(!TextUtils.isEmpty(placementId)) {
            val adLoader = AdLoader.Builder(context, placementId)
                .forNativeAd {
                    val adMapper = AdmobNativeAdMapper(it, context)
                    // The returned callback is the only channel the listener below uses to report
                    // later impressions and clicks.
                    nativeAdCallback = adLoadCallback.onSuccess(adMapper)
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        adLoadCallback.onFailure(adError)
                    }

                    override fun onAdImpression() {
                        nativeAdCallback?.reportAdImpression()
                    }

                    override fun onAdClicked() {
                        nativeAdCallback?.reportAdClicked()
                    }
                }).withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
            adLoader.loadAd(AdRequest.Builder().build())
        } else {
            val adError = AdmobUtils.createAdError(
                101,
                "Failed to load interstitial ad from Admob. Missing or invalid Placement ID.")
            Log.e(AdmobUtils.TAG, adError.toString())
            adLoadCallback.onFailure(adError)
        }
    }
}
