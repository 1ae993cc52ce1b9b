/*
 * Stand-in for the Facebook App Events logger (facebook-core): there is no Facebook SDK or
 * network here, so activating and deactivating the app only log it.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.d("AppEventsLogger", "activateApp " + application.getPackageName());
    }

    public static void activateApp(Context context) {
        Log.d("AppEventsLogger", "activateApp " + context);
    }

    public static void deactivateApp(Context context) {
        Log.d("AppEventsLogger", "deactivateApp " + context);
    }
}
