/*
 * Implements seven AdEventListener2 callbacks by handing each call, with this listener as the
 * first argument, to the matching static method in AdEventDefaults. Subclasses get that default
 * handling and can override only the events they care about. Every argument is passed through
 * unchanged and in the order it was received. That means the parameter order expected by
 * AdEventDefaults has to match each listener signature exactly.
 */
package com.adsdk.core;

import adtrack.AdEventDefaults;

public abstract class AdEventForwarder implements AdEventListener2 {

    @Override
    public void onAdLoaded(String adUnitId, String placement, long costTime, String adapterName, String networkName, String waterfallName, int waterfallSize, long waterfallLatency, String creativeId, double revenue) {
        AdEventDefaults.onAdLoaded(this, adUnitId, placement, costTime, adapterName, networkName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue);
    }

    @Override
    public void onAdFailed(String adUnitId, String errorInfo, String placement, long costTime) {
        AdEventDefaults.onAdFailed(this, adUnitId, errorInfo, placement,costTime);
    }

    @Override
    public void onAdImpression(String adUnitId, String placement, String networkName, String adapterName, String waterfallName, int waterfallSize, long waterfallLatency, String creativeId, double revenue) {
        // Unlike onAdLoaded, this event takes networkName before adapterName. Both values are
        // forwarded in that same order, so swapping them here would silently mislabel the data.
        AdEventDefaults.onAdImpression(this, adUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue);
    }

    @Override
    public void onAdClosed(String adUnitId, String placement, String networkName, String adapterName, String waterfallName, int waterfallSize, long waterfallLatency, String creativeId, double revenue, long showDuration) {
        AdEventDefaults.onAdClosed(this, adUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue, showDuration);
    }

    @Override
    public void onAdClick(String adUnitId, String placement, String networkName, String adapterName, String waterfallName, int waterfallSize, String creativeId, double revenue) {
        // Click and show-failure events carry no waterfallLatency, so none is forwarded.
        AdEventDefaults.onAdClick(this, adUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, creativeId, revenue);
    }

    @Override
    public void onAdShowFailed(String adUnitId, String errorInfo, String placement, String networkName, String adapterName, String waterfallName, int waterfallSize, String creativeId, long costTime) {
        AdEventDefaults.onAdShowFailed(this, adUnitId, errorInfo, placement, networkName, adapterName, waterfallName, waterfallSize, creativeId, costTime);
    }

    @Override
    public void onAdOpened() {
        // Carries no ad details; only the listener itself reaches AdEventDefaults.
        AdEventDefaults.onAdOpened(this);
    }

}
