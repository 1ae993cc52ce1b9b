package com.adsdk.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.rewarded.AdReward;

import adtrack.AdEventDefaults;

/**
 * implement of basic callback
 */

public abstract class AbstractAdListener implements AdEventListener2 {
    /**
     * Each AdEventListener2 callback is forwarded to AdListenerSupport.CallLimitManager with this
     * listener as the first argument. An override that skips super drops that forwarding.
     */
    @Override
    public void onAdLoaded(String ad_unit_id, String ad_format, long valueMicros, String ad_network, String ad_network_placement, String precision_type, int adStatus, long responseTime, String ad_placement, double impressionRevenue) {
        AdEventDefaults.onAdLoaded(this, ad_unit_id, ad_format, valueMicros, ad_network, ad_network_placement, precision_type, adStatus, responseTime, ad_placement, impressionRevenue);
    }

    @Override
    public void onAdOpened() {
        AdEventDefaults.onAdOpened(this);
    }

    @Override
    public void onAdFailed(String adUnitId, String adFormat, String errorMsg, long responseTime) {
        AdEventDefaults.onAdFailed(this, adUnitId, adFormat, errorMsg, responseTime);
    }

    @Override
    public void onAdImpression(
        String ad_unit_id, String ad_format,
        String ad_source, String ad_source_unit_id, String precision_type,
        int adStatus,
        long adValueUrl, String nid, double impressionRevenue) {
        // Arguments are passed on in the order they arrive. Several neighbouring parameters share
        // a type, so a swapped pair would still compile.
        AdEventDefaults.onAdImpression(this, ad_unit_id, ad_format,
            ad_source, ad_source_unit_id, precision_type,
            adStatus,
            adValueUrl, nid, impressionRevenue);
    }

    @Override
    public void onAdClosed(String adFormat,
        String adUnit,
        String sourceName,
        String networkName,
        String unitName,
        int adLevel,
        long showOutTime,
        String status, double value, long duration) {
        AdEventDefaults.onAdClosed(this, adFormat, adUnit, sourceName, networkName, unitName, adLevel, showOutTime, status, value, duration);
    }

    @Override
    public void onAdClick(String ad_unit_id, String ad_format, String ad_network, String ad_source_unit_id, String precision_type, int adStatus, String ad_placement, double impressionRevenue) {
        AdEventDefaults.onAdClick(this, ad_unit_id, ad_format, ad_network, ad_source_unit_id, precision_type, adStatus, ad_placement, impressionRevenue);
    }

    @Override
    public void onAdShowFailed(String nid, String ad_unit_id, String ad_format, String lineItemName, String network, String precision_type, int adStatus, String error_msg, long system_time) {
        AdEventDefaults.onAdShowFailed(this, nid, ad_unit_id, ad_format, lineItemName, network, precision_type, adStatus, error_msg, system_time);
    }

    /**
     * This is the only abstract callback, so every subclass must handle the reward. unitId is
     * non-null, and the other descriptive fields may be null.
     */
    public abstract void onAdRewarded(AdReward reward,
        @NonNull String unitId,
        @Nullable String adEcpm,
        @Nullable String adNetworkName,
        @Nullable String nativeNetworkName,
        int heightType,
        @Nullable String srcId,
        double impressionRevenue);

    /**
     * The argument-free onAdClosed and onAdCompleted are empty hooks for subclasses. They are
     * separate from the ten-argument onAdClosed, which is forwarded.
     */
    public void onAdClosed() {

    }

    public void onAdCompleted() {

    }
}
