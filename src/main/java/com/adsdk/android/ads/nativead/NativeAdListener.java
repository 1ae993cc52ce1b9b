package com.adsdk.android.ads.nativead;

/**
 * Native ad events for the app. Every callback has an empty default, so a listener overrides only
 * what it needs.
 */
public abstract class NativeAdListener {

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

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
