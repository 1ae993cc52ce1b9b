/*
 * Stand-in for the Google Mobile Ads SDK. Plain, not rebuilt: initialize contacts no server and
 * completes on the main thread with the MobileAds entry READY and no mediation adapters.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {

    private static volatile InitializationStatus initializationStatus;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (initializationStatus == null) {
                initializationStatus = new InitializationStatus(Collections.singletonMap(
                        "com.google.android.gms.ads.MobileAds",
                        new AdapterStatus(AdapterStatus.State.READY, "", 0)));
            }
            if (listener != null) {
                listener.onInitializationComplete(initializationStatus);
            }
        });
    }

    /** Null until initialize has completed. */
    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }
}
