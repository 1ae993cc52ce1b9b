/*
 * Stand-in for the AppLovin MAX SDK: what the interstitial and rewarded ad objects share. No ad
 * network is contacted. Each load is answered on the main thread through the listener: unless the
 * system property callfree.ads.fill is true, with a NO_FILL error (onAdLoadFailed), so the app's
 * own retry/fallback path runs, and nothing is ever ready; with it, with a plain ad object
 * (onAdLoaded), and the ad is then ready. showAd of a ready ad plays it through the listener, with
 * no screen of its own, in the SDK's order: displayed, what the format gives while shown (a
 * rewarded ad's reward), hidden. After that the ad must be loaded again.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxErrorCode;

import java.util.HashMap;
import java.util.Map;

abstract class MaxFullscreenAdBase {

    /** Whether loads fill; unset, every load answers NO_FILL. */
    public static final String FILL_PROPERTY = "callfree.ads.fill";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MaxAdFormat format;
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean destroyed;
    private LoadedAd loadedAd;

    MaxFullscreenAdBase(MaxAdFormat format, String adUnitId) {
        this.format = format;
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
            if (destroyed || listener == null) {
                return;
            }
            if (Boolean.getBoolean(FILL_PROPERTY)) {
                loadedAd = new LoadedAd(format, adUnitId);
                listener.onAdLoaded(loadedAd);
            } else {
                listener.onAdLoadFailed(adUnitId, MaxErrorCode.noFill());
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void showAd(String placement) {
        LoadedAd ad = loadedAd;
        if (ad == null) {
            Log.w("MaxAd", "showAd(" + placement + ") for " + adUnitId + ": no ad is ready");
            return;
        }
        loadedAd = null;
        ad.placement = placement;
        mainHandler.post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            listener.onAdDisplayed(ad);
            onShown(ad);
            listener.onAdHidden(ad);
        });
    }

    /** What the format gives while its ad is shown, between displayed and hidden. */
    void onShown(MaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
        listener = null;
        revenueListener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** A loaded ad: the stand-in's own network, with no waterfall, creative or revenue. */
    private static final class LoadedAd implements MaxAd {
        private final MaxAdFormat format;
        private final String adUnitId;
        private String placement;

        LoadedAd(MaxAdFormat format, String adUnitId) {
            this.format = format;
            this.adUnitId = adUnitId;
        }

        public MaxAdFormat getFormat() {
            return format;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public String getNetworkName() {
            return "AppLovin";
        }

        public String getNetworkPlacement() {
            return adUnitId;
        }

        public String getPlacement() {
            return placement;
        }

        public String getCreativeId() {
            return null;
        }

        public double getRevenue() {
            return 0;
        }

        public MaxAdWaterfallInfo getWaterfall() {
            return null;
        }
    }
}
