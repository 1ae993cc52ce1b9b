package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts the app's services. startServiceCompat starts a foreground service on API 26 to 33,
 * where those services call startForeground, and a plain one elsewhere. A refused start (for
 * example from the background) is logged with the caller's tag and dropped.
 */
public final class ServiceStarter {
    private ServiceStarter() {
    }

    public static void startServiceCompat(Context context, Intent intent, String tag) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            LogUtils.logWarning("ServiceStarter", tag + ": " + e);
        }
    }

    public static void startService(Context context, Intent intent, String tag) {
        try {
            context.startService(intent);
        } catch (Exception e) {
            LogUtils.logWarning("ServiceStarter", tag + ": " + e);
        }
    }
}
