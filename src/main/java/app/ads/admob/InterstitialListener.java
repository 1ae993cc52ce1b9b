/*
 * Adapts the SDK's interstitial AdListener events to the g_2 forwarder. Every event is passed on,
 * and a successful load is also reported to the optional AdEventCallback2 set through setCallback.
 * getAdListener returns the same AdListener instance every time, so a loader can reattach it on
 * each load.
 */
package app.ads.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.unity3d.scar.adapter.common.g_2;

import adapter.AdEventCallback2;

/**
 * Ad listener for interstitial ad.
 */
public class InterstitialListener {
    private InterstitialAd interstitialAd;
    private AdEventCallback2 callback;
    private g_2 forwarder;

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            forwarder.onAdClicked();
        }

        @Override
        public void onAdClosed() {
            forwarder.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            // A failure is passed on as the numeric code plus the error's text form. The callback
            // is not told of failures.
            forwarder.onAdFailedToLoad(error.getCode(), error.toString());
        }

        @Override
        public void onAdLoaded() {
            forwarder.onAdLoaded();
            // callback stays null until setCallback runs, so a load that finishes before then
            // reaches only the forwarder.
            if (callback != null) {
                callback.onAdLoaded();
            }
        }

        @Override
        public void onAdOpened() {
            forwarder.onAdOpened();
        }
    };

    public InterstitialListener(InterstitialAd interstitialAd, g_2 forwarder) {
        this.interstitialAd = interstitialAd;
        this.forwarder = forwarder;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setCallback(AdEventCallback2 callback) {
        this.callback = callback;
    }
}
