package com.adsdk.core;

import adtrack.AdEventDefaults;

/**
 * Passes every callback to AdEventDefaults with this listener first and the other arguments
 * unchanged, in order. A subclass that overrides one of these loses that default handling unless
 * it calls super.
 */
public abstract class AdEventForwarder implements AdEventListener2 {

    @Override
    public void onAdLoaded(String str, String str2, long j, String str3, String str4, String str5, int i, long j2, String str6, double d) {
        AdEventDefaults.onAdLoaded(this, str, str2, j, str3, str4, str5, i, j2, str6, d);
    }

    @Override
    public void onAdFailed(String str, String str2, String str3, long j) {
        AdEventDefaults.onAdFailed(this, str, str2, str3,j);
    }

    @Override
    public void onAdImpression(String str, String str2, String str3, String str4, String str5, int i, long j, String str6, double d) {
        AdEventDefaults.onAdImpression(this, str, str2, str3, str4, str5, i, j, str6, d);
    }

    @Override
    public void onAdClosed(String str, String str2, String str3, String str4, String str5, int i, long j, String str6, double d, long j2) {
        AdEventDefaults.onAdClosed(this, str, str2, str3, str4, str5, i, j, str6, d, j2);
    }

    @Override
    public void onAdClick(String str, String str2, String str3, String str4, String str5, int i, String str6, double d) {
        AdEventDefaults.onAdClick(this, str, str2, str3, str4, str5, i, str6, d);
    }

    @Override
    public void onAdShowFailed(String str, String str2, String str3, String str4, String str5, String str6, int i, String str7, long j) {
        AdEventDefaults.onAdShowFailed(this, str, str2, str3, str4, str5, str6, i, str7, j);
    }

    /**
     * Unlike the other callbacks, this one forwards no event details.
     */
    @Override
    public void onAdOpened() {
        AdEventDefaults.onAdOpened(this);
    }

}
