/*
 * Passes a named tracking event and its optional params to the callback registered on the
 * OxAdSdkManager singleton, and drops the event silently when no callback is set.
 */
package com.adsdk.core;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.AdEventCallback;
import com.adsdk.android.ads.OxAdSdkManager;

public class AdEventDispatcher {

    /**
     * 上报动作事件
     **/
    public static void trackEvent(@NonNull String eventName, @Nullable Bundle params) {
        AdEventCallback eventCallback = getEventCallback();
        if (eventCallback != null) {
            eventCallback.onTrackEvent(eventName, params);
        }
    }

    @Nullable
    public static AdEventCallback getEventCallback() {
        return OxAdSdkManager.getInstance().getAdEventCallback();
    }

}
