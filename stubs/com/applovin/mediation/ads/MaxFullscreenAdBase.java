/*
 * Stand-in for the AppLovin MAX SDK: what the interstitial and rewarded ad objects share. No ad
 * network is contacted: each load is answered on the main thread with a NO_FILL error through
 * the listener's onAdLoadFailed, so the app's own retry/fallback path runs. Nothing is ever ready
 * and showAd shows nothing.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxErrorCode;

import java.util.HashMap;
import java.util.Map;

abstract class MaxFullscreenAdBase {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean destroyed;

    MaxFullscreenAdBase(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onAdLoadFailed(adUnitId, MaxErrorCode.noFill());
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void showAd(String placement) {
        Log.w("MaxAd", "showAd(" + placement + ") for " + adUnitId + ": no ad is ready");
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        revenueListener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
