package com.adsdk.android.ads.base;

import android.app.Activity;

/**
 * A full-screen ad (interstitial or rewarded) shown over an Activity.
 */
public interface IFullScreenAd {

    void loadAd();

    void showAd(Activity activity);

    void showAd(Activity activity, String placement);

    void setReloadAfterFailed(boolean reload);
}
