/*
 * Stand-in for the AppLovin MAX SDK: a loaded ad. The stand-in never loads one, so nothing in it
 * implements this; it is the type the app's callbacks are written against.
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
