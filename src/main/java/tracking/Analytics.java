package tracking;

import android.os.Bundle;
import android.util.Log;

/**
 * The second event sink for ad SDK events: there is no tracking service behind it here, so each
 * event is written to Logcat.
 */
public final class Analytics {
    private static final String TAG = "Tracking";

    private Analytics() {
    }

    public static void trackEvent(String name, Bundle params) {
        Log.d(TAG, name + (params == null ? "" : " " + params));
    }
}
