/*
 * Stand-in for the AppLovin MAX SDK: an interstitial ad. Every load reports NO_FILL (see
 * MaxFullscreenAdBase); no ad network is contacted.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxFullscreenAdBase {

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        setAdListener(listener);
    }
}
