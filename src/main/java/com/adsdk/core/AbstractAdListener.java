/*
 * Supplies default handling for the AdEventListener2 callbacks by delegating to AdEventDefaults.
 * It adds three callbacks of its own: an abstract onAdRewarded that every concrete subclass must
 * implement, and empty no-argument onAdClosed and onAdCompleted hooks. Subclasses override only
 * the callbacks they need, but the reward has no default.
 */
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
     * Each AdEventListener2 callback is forwarded to AdEventDefaults with this
     * listener as the first argument. An override that skips super drops that forwarding.
     */
    @Override
    public void onAdLoaded(String adUnitId, String placement, long costTime, String adapterName, String networkName, String waterfallName, int waterfallSize, long waterfallLatency, String creativeId, double revenue) {
        // costTime and waterfallLatency are both longs and are easy to swap, so this order must
        // track any change to AdEventDefaults.onAdLoaded.
        AdEventDefaults.onAdLoaded(this, adUnitId, placement, costTime, adapterName, networkName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue);
    }

    @Override
    public void onAdOpened() {
        AdEventDefaults.onAdOpened(this);
    }

    @Override
    public void onAdFailed(String adUnitId, String errorInfo, String placement, long costTime) {
        // Failure carries errorInfo second, before placement, whereas the success callbacks put
        // placement second.
        AdEventDefaults.onAdFailed(this, adUnitId, errorInfo, placement, costTime);
    }

    @Override
    public void onAdImpression(
        String adUnitId, String placement,
        String networkName, String adapterName, String waterfallName,
        int waterfallSize,
        long waterfallLatency, String creativeId, double revenue) {
        AdEventDefaults.onAdImpression(this, adUnitId, placement,
            networkName, adapterName, waterfallName,
            waterfallSize,
            waterfallLatency, creativeId, revenue);
    }

    @Override
    public void onAdClosed(String adUnitId,
        String placement,
        String networkName,
        String adapterName,
        String waterfallName,
        int waterfallSize,
        long waterfallLatency,
        String creativeId, double revenue, long showDuration) {
        // showDuration exists only on this close callback and is passed last, after revenue.
        AdEventDefaults.onAdClosed(this, adUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue, showDuration);
    }

    @Override
    public void onAdClick(String adUnitId, String placement, String networkName, String adapterName, String waterfallName, int waterfallSize, String creativeId, double revenue) {
        // Clicks carry no waterfallLatency, so waterfallSize is followed directly by creativeId.
        AdEventDefaults.onAdClick(this, adUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, creativeId, revenue);
    }

    @Override
    public void onAdShowFailed(String adUnitId, String errorInfo, String placement, String networkName, String adapterName, String waterfallName, int waterfallSize, String creativeId, long costTime) {
        // The show-failure costTime goes last, whereas onAdFailed places it right after placement.
        AdEventDefaults.onAdShowFailed(this, adUnitId, errorInfo, placement, networkName, adapterName, waterfallName, waterfallSize, creativeId, costTime);
    }

    /**
     * This is the only abstract callback, so every subclass must handle the reward. adUnitId is
     * non-null, and the other descriptive fields may be null.
     */
    public abstract void onAdRewarded(AdReward reward,
        @NonNull String adUnitId,
        @Nullable String placement,
        @Nullable String networkName,
        @Nullable String waterfallName,
        int waterfallSize,
        @Nullable String creativeId,
        double revenue);

    /**
     * This no-argument overload is separate from the ten-argument onAdClosed above; neither calls
     * the other, and this one does nothing unless overridden.
     */
    public void onAdClosed() {

    }

    /**
     * Empty hook that nothing in this class calls, so a subclass override runs only when other
     * code invokes it.
     */
    public void onAdCompleted() {

    }
}
