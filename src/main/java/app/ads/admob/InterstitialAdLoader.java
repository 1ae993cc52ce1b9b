/*
 * Drives one InterstitialAd whose ad unit id comes from the config, with an InterstitialListener
 * that passes its events to the g_2 forwarder. Loading goes through the base class's load, which
 * calls doLoad here. show displays the ad only when the SDK reports it loaded; otherwise
 * errorHandler receives b_2.a(adConfig).
 */
package app.ads.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.g_2;

import adapter.AdConfig;
import adapter.AdEventCallback2;

/**
 * Loader for interstitial ad
 */
public class InterstitialAdLoader extends AdLoaderBase{
    private InterstitialAd interstitialAd;
    private InterstitialListener listener;

    public InterstitialAdLoader(Context context, QueryInfo queryInfo,
                                AdConfig adConfig, com.unity3d.scar.adapter.common.d_2 errorHandler, g_2 forwarder) {
        super(context, adConfig, queryInfo, errorHandler);
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adConfig.getAdUnitId());
        listener = new InterstitialListener(interstitialAd, forwarder);
    }

    @Override
    public void show(Activity activity) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            errorHandler.handleError(com.unity3d.scar.adapter.common.b_2.a(adConfig));
        }
    }

    @Override
    public void doLoad(AdEventCallback2 callback, AdRequest adRequest) {
        // The listener is attached and given the caller's callback before loadAd starts, so
        // onAdLoaded also reaches that callback. Each load replaces the previous callback.
        interstitialAd.setAdListener(listener.getAdListener());
        listener.setCallback(callback);
        interstitialAd.loadAd(adRequest);
    }
}
