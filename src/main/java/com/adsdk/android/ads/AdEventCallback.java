package com.adsdk.android.ads;

import android.os.Bundle;

/**
 * Set by the app through OxAdSdkManager.setAdEventCallback; receives every event the ad SDK
 * tracks (see AdEventDispatcher).
 */
public interface AdEventCallback {

    void onTrackEvent(String eventName, Bundle params);
}
