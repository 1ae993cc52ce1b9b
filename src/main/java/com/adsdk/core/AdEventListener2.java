/*
 * Declares the internal callbacks of one ad's lifecycle, from load or load failure through
 * opening, impression, click, show failure and close; each callback after a load carries the
 * serving network, adapter, waterfall, creative and revenue of that ad.
 */
package com.adsdk.core;

/**
 * Internal ad events, reported by the network-specific helpers to their Ox*AdHelper base, which
 * passes them on to the client listener and to AdEventLogger.
 */
public interface AdEventListener2 {

    /**
     * The argument order here puts adapterName before networkName, while onAdImpression and
     * onAdClosed take networkName first, so implementations must match arguments by position.
     */
    void onAdLoaded(String adUnitId, String placement, long costTime, String adapterName,
                    String networkName, String waterfallName, int waterfallSize, long waterfallLatency,
                    String creativeId, double revenue);

    /**
     * Carries no data, so the receiver must already know which ad and placement it concerns.
     */
    void onAdOpened();

    void onAdFailed(String adUnitId, String errorInfo, String placement, long costTime);

    void onAdImpression(String adUnitId, String placement, String networkName, String adapterName,
                        String waterfallName, int waterfallSize, long waterfallLatency,
                        String creativeId, double revenue);

    void onAdClosed(String adUnitId, String placement, String networkName, String adapterName,
                    String waterfallName, int waterfallSize, long waterfallLatency, String creativeId,
                    double revenue, long showDuration);

    void onAdClick(String adUnitId, String placement, String networkName, String adapterName,
                   String waterfallName, int waterfallSize, String creativeId, double revenue);

    void onAdShowFailed(String adUnitId, String errorInfo, String placement, String networkName,
                        String adapterName, String waterfallName, int waterfallSize, String creativeId,
                        long costTime);
}
