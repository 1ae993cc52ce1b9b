/*
 * Stand-in for SafeDK's start hook (the SafeDK build plugin is not a Maven package): there is no
 * SafeDK monitoring here, so the hook only logs that the app's onCreate is starting.
 */
package com.safedk.android.internal;

import android.content.Context;
import android.util.Log;

public final class DexBridge {
    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Context context) {
        Log.d("SafeDK", "appClassOnCreateBefore " + context.getPackageName());
    }
}
