/*
 * Stand-in for the AppLovin MAX SDK: an interstitial ad. A load reports NO_FILL, or with
 * callfree.ads.fill an ad that showAd plays as displayed, then hidden (see MaxFullscreenAdBase);
 * no ad network is contacted.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxFullscreenAdBase {

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(MaxAdFormat.INTERSTITIAL, adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        setAdListener(listener);
    }
}
