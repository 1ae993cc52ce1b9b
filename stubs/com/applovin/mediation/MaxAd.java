/*
 * Stand-in for the AppLovin MAX SDK: a loaded ad, the type the app's callbacks are written
 * against. The interstitial and rewarded stand-ins load a plain one when callfree.ads.fill is set
 * (see MaxFullscreenAdBase).
 */
package com.applovin.mediation;

public interface MaxAd {

    MaxAdFormat getFormat();

    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    String getPlacement();

    String getCreativeId();

    double getRevenue();

    MaxAdWaterfallInfo getWaterfall();
}
