/*
 * Stand-in for the AppLovin MAX SDK: impression revenue events.
 */
package com.applovin.mediation;

public interface MaxAdRevenueListener {

    void onAdRevenuePaid(MaxAd ad);
}
