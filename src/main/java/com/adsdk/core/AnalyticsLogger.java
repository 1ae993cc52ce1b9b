/*
 * Sends an analytics event and its bundle to Firebase Analytics through the application context.
 * logToDefaultTrackers takes its context from OxAdSdkManager. A null context drops the event
 * silently, and the hook for a second tracker has an empty body.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

import com.adsdk.android.ads.OxAdSdkManager;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Routes analytics events to the configured trackers.
 */
public class AnalyticsLogger {

    /**
     * Log events to all default registered trackers.
     */
    public static void logToDefaultTrackers(String eventName, Bundle paramsBundle) {
        OxAdSdkManager adSdkManager = OxAdSdkManager.getInstance();
        Context myContext = adSdkManager.getContext();
        logToAllTrackers(myContext, eventName, paramsBundle);
    }

    public static void logToAllTrackers(Context context, String eventName, Bundle paramsBundle) {
        if (context == null) {
            return;
        }
        // Switching to the application context means an Activity passed in is never the one handed
        // to Firebase.
        context = context.getApplicationContext();
        logToFirebase(context, eventName, paramsBundle);
        logToOtherTracker(eventName, paramsBundle);
    }

    /** Does nothing. */
    public static void logToOtherTracker(String eventName, Bundle paramsBundle) {
    }

    public static void logToFirebase(Context context, String eventName, Bundle paramsBundle) {
        // Exceptions are printed and swallowed, so a failed analytics call never reaches the
        // ad-revenue caller.
        try {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, paramsBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
