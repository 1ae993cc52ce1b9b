/*
 * Stand-in for SafeDK's logger (the SafeDK build plugin is not a Maven package): writes the
 * message to Logcat at debug level.
 */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private static final String TAG = "SafeDK";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
