/*
 * Adapts a Google Mobile Ads interstitial to the mediation interstitial contract. loadAd checks
 * the placement id, loads an InterstitialAd with a default request, and on success stores the ad
 * and passes this adapter to adLoadCallback.onSuccess, keeping the event callback it returns.
 * showAd then installs a full-screen callback that forwards clicks, impressions, opening, closing
 * and show failures to that event callback. showAd does nothing unless loadAd has succeeded first,
 * because the ad and the callback are set only in onAdLoaded.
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
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration

class AdmobInterstitialAdapter(
	private val adConfiguration: MediationInterstitialAdConfiguration,
	private val adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
) : MediationInterstitialAd {

	/**
	 * Set only on a successful load. It is cleared on load failure, dismissal or show failure, so
	 * a later showAd does nothing until loadAd succeeds again.
	 */
	private var interstitialAd: InterstitialAd? = null

	/**
	 * Returned by adLoadCallback.onSuccess. While it is null, the safe calls drop every forwarded
	 * event.
	 */
	private var callback: MediationInterstitialAdCallback? = null

	fun loadAd() {
		// An empty or missing placement id fails at once through onFailure with code 101, and no
		// request is started.
		if (TextUtils.isEmpty(getPlacementId())) {
			val error = AdmobUtils.createAdError(
				101,
				"Failed to load interstitial ad from Admob. Missing or invalid Placement ID."
			)
			Log.e("AdmobMediationAdapter", error.toString())
			adLoadCallback.onFailure(error)
		} else {
			val request = AdRequest.Builder().build()

			InterstitialAd.load(getContext(), getPlacementId(), request, object : InterstitialAdLoadCallback() {
				override fun onAdLoaded(interstitialAd: InterstitialAd) {
					// The ad is stored before onSuccess runs, so a showAd triggered from that call
					// already finds it.
					this@AdmobInterstitialAdapter.interstitialAd = interstitialAd
					callback = adLoadCallback.onSuccess(this@AdmobInterstitialAdapter)
				}

				override fun onAdFailedToLoad(adError: LoadAdError) {
					adError.toString()
					interstitialAd = null
					adLoadCallback.onFailure(adError)
				}
			})
		}
	}

	override fun showAd(context: Context) {

		// The callback is installed on each showAd call before show, so events from this showing
		// reach the current mediation callback.
		interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
			override fun onAdClicked() {
				callback?.reportAdClicked()
			}

			override fun onAdDismissedFullScreenContent() {
				interstitialAd = null
				callback?.onAdClosed()
			}

			override fun onAdFailedToShowFullScreenContent(adError: AdError) {
				Log.e("AdmobMediationAdapter", "Ad failed to show fullscreen content.")
				interstitialAd = null
				callback?.onAdFailedToShow(adError)
			}

			override fun onAdImpression() {
				callback?.reportAdImpression()
			}

			override fun onAdShowedFullScreenContent() {
				callback?.onAdOpened()
			}
		}

		// A non-Activity context shows nothing and fires no callback.
		if (interstitialAd != null && context is Activity) {
			interstitialAd?.show(context)
		}
	}

	private fun getPlacementId(): String = AdmobUtils.parsePlacementId(adConfiguration)

	private fun getContext(): Context = adConfiguration.context

}
