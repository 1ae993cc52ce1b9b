/*
 * Adapts a Google RewardedAd to the mediation rewarded interface. loadAd calls RewardedAd.load for
 * the parsed placement id. On success it stores the ad and passes this object to the load
 * callback, and the rewarded callback that comes back receives every later event. showAd must
 * follow a successful load: it attaches a full-screen callback that forwards open, impression,
 * click, close and show-failure events, then shows the ad and forwards the earned reward. Closing
 * or failing to show clears the stored ad, so each load allows at most one show.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdmobRewardedAd(adConfiguration: MediationRewardedAdConfiguration, adLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) :
    MediationRewardedAd {
    private val adConfiguration: MediationRewardedAdConfiguration = adConfiguration
    private val adLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> =
        adLoadCallback
    /**
     * Null before a load succeeds and again after the ad is dismissed or fails to show; showAd
     * does nothing while it is null.
     */
    private var rewardedAd: RewardedAd? = null
    private var rewardedCallback: MediationRewardedAdCallback? = null
    private val context: Context
        get() = this.adConfiguration.getContext()

    private val placementId: String
        get() = AdmobUtils.parsePlacementId(this.adConfiguration)


    override fun showAd(context: Context) {
        rewardedAd?.let {
            it.fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    this@AdmobRewardedAd.rewardedCallback?.onAdOpened()
                }

                override fun onAdImpression() {
                    this@AdmobRewardedAd.rewardedCallback?.reportAdImpression()
                }

                override fun onAdDismissedFullScreenContent() {
                    this@AdmobRewardedAd.rewardedAd = null
                    this@AdmobRewardedAd.rewardedCallback?.onAdClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.e(AdmobUtils.TAG, "Ad failed to show fullscreen content.")
                    this@AdmobRewardedAd.rewardedAd = null
                    this@AdmobRewardedAd.rewardedCallback?.onAdFailedToShow(adError)
                }

                override fun onAdClicked() {
                    this@AdmobRewardedAd.rewardedCallback?.reportAdClicked()
                }
            }
        }

        // The ad is shown only from an Activity context; any other context leaves it unshown and
        // reports no event.
        this.rewardedAd?.let {
            if(context is Activity) {
                // The reward item from the Google SDK is passed unchanged to the mediation
                // callback.
                it.show(context) { rewardItem ->
                    this@AdmobRewardedAd.rewardedCallback?.onUserEarnedReward(rewardItem)
                }
            }
        }
    }

    fun loadAd() {
        // With an empty placement id no request is made, and the load fails at once with code 101.
        if(!TextUtils.isEmpty(placementId)) {
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(context, placementId, adRequest, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    this@AdmobRewardedAd.rewardedAd = ad
                    this@AdmobRewardedAd.rewardedCallback = this@AdmobRewardedAd.adLoadCallback.onSuccess(this@AdmobRewardedAd)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // A failed load also clears any ad stored by an earlier load, so that ad can
                    // no longer be shown.
                    this@AdmobRewardedAd.rewardedAd = null
                    this@AdmobRewardedAd.adLoadCallback.onFailure(adError)
                }
            })
        } else {
            val adError = AdmobUtils.createAdError(
                101,
                "Failed to load interstitial ad from Admob. Missing or invalid Placement ID.")
            Log.e(AdmobUtils.TAG, adError.toString())
            adLoadCallback.onFailure(adError)
        }
    }
}
