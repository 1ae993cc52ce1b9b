package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import call.free.international.phone.callfree.CallFreeApplication;

/**
 * The app's analytics events, sent to Firebase Analytics. Calls without a context use the
 * Application's; an event is dropped while there is none.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    public static void logEvent(String name, Bundle params) {
        logEvent(CallFreeApplication.getInstance(), name, params);
    }

    public static void logEvent(Context context, String name, Bundle params) {
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }

    public static void logEventWithParams(String name, Bundle params) {
        logEvent(name, params);
    }

    public static void logEventWithBundle(String name, Bundle params) {
        logEvent(name, params);
    }

    public static void trackEvent(String name) {
        logEvent(name, null);
    }
}
