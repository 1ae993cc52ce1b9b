package com.adsdk.android.ads.interstitial;

/**
 * Full-screen ad events for the app (interstitial, and the base of RewardedAdListener). Every
 * callback has an empty default, so a listener overrides only what it needs.
 */
public abstract class InterstitialAdListener {

    public void onAdLoaded() {
    }

    public void onAdLoadFailed(String adUnitId, String errorInfo) {
    }

    public void onAdDisplayed() {
    }

    public void onAdDisplayFailed(String adUnitId, String errorInfo) {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
