package com.adsdk.core;

import android.content.Context;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.pubmatic.sdk.common.OpenWrapSDK;
import com.pubmatic.sdk.common.models.POBApplicationInfo;

import java.net.MalformedURLException;
import java.net.URL;

public class PubMaticHelper {

    /**
     * Sets PubMatic OpenWrap SDK's store URL to this app's Google Play listing,
     * built from the package name.
     */
    public static void setStoreUrlFromPackage(Context context) {
        // The package name is appended as the id query parameter of the Play listing URL.
        setStoreUrl("https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    /**
     * Enables or disables PubMatic test mode and response debugging on the given {@link MaxAdView}.
     *
     * @param maxAdView the banner view fetching PubMatic ads through AppLovin.
     * @param isTestMode whether test mode and response debugging are enabled.
     */
    public static void setBannerTestMode(MaxAdView maxAdView, boolean isTestMode) {
        // Delegates to applyBannerTestMode, so both names set the same two extras.
        applyBannerTestMode(maxAdView, isTestMode);
    }

    /**
     * Sets the application store URL for OpenWrap. An invalid URL leaves the store URL unset.
     *
     * @param storeUrl The application store URL string for your app.
     */
    public static void setStoreUrl(String storeUrl) {
        // Each call passes a new POBApplicationInfo that carries only the store URL.
        POBApplicationInfo applicationInfo = new POBApplicationInfo();
        try {
            URL storeURL = new URL(storeUrl);
            applicationInfo.setStoreURL(storeURL);
        } catch (MalformedURLException e) { }
        OpenWrapSDK.setApplicationInfo(applicationInfo);
    }

    /**
     * Enables or disables PubMatic test mode and response debugging on the given {@link MaxAdView}.
     *
     * @param maxAdView the banner view fetching PubMatic ads through AppLovin.
     * @param isTestMode whether test mode and response debugging are enabled.
     */
    public static void applyBannerTestMode(MaxAdView maxAdView, boolean isTestMode) {
        // Both extras follow the same flag, so these helpers cannot turn on test mode without
        // response debugging, or the reverse.
        maxAdView.setLocalExtraParameter("pm_test_mode", isTestMode);
        maxAdView.setLocalExtraParameter("pm_enable_response_debugging", isTestMode);
    }

    /**
     * Interstitial counterpart of applyBannerTestMode, with the same two extras tied to one flag.
     */
    public static void applyInterstitialTestMode(MaxInterstitialAd mInterstitialAd, boolean isTestMode) {
        mInterstitialAd.setLocalExtraParameter("pm_test_mode", isTestMode);
        mInterstitialAd.setLocalExtraParameter("pm_enable_response_debugging", isTestMode);
    }

    /**
     * Rewarded counterpart, setting the same two extras from one flag.
     */
    public static void applyRewardedTestMode(MaxRewardedAd mRewardedAd, boolean isTestMode) {
        mRewardedAd.setLocalExtraParameter("pm_test_mode", isTestMode);
        mRewardedAd.setLocalExtraParameter("pm_enable_response_debugging", isTestMode);
    }
}
