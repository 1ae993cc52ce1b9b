/*
 * Stand-in for SafeDK's brand-safety hook (the SafeDK build plugin is not a Maven package): there
 * is no ad-click monitoring here, so the intent is only logged.
 */
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {
    }

    public static void detectAdClick(Intent intent, String source) {
        Log.d("SafeDK", "detectAdClick " + source + " " + intent);
    }
}
