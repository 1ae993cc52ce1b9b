package callstate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import call.free.international.phone.callfree.module.widgets.callfloatingwindow.CallFloatWindow;

/**
 * The floating call window: shown when the call screen goes to the background during a call,
 * showing the call time, and removed when the call screen comes back or the call ends. Window
 * changes run on the main thread; the call time may be given from any thread.
 */
public class CallAnalytics {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile CallFloatWindow floatWindow;
    private static WindowManager windowManager;

    /**
     * Shows the window for the call with the given screen action and number. A tap on it opens
     * the call screen again.
     */
    public static void onCallScreenStopped(Context context, String action, String number) {
        final Context appContext = context.getApplicationContext();
        mainHandler.post(() -> {
            if (floatWindow != null) {
                return;
            }
            try {
                windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                CallFloatWindow window = new CallFloatWindow(appContext, windowManager);
                window.setAction(action);
                window.setNumber(number);
                windowManager.addView(window, window.getWindowLp());
                window.setViewAdded(true);
                floatWindow = window;
            } catch (RuntimeException e) {
                // no overlay permission: the window cannot be added
                floatWindow = null;
            }
        });
    }

    public static void onCallScreenResumed() {
        removeWindow();
    }

    public static void onCallEnded(Context context) {
        removeWindow();
    }

    public static boolean isActive() {
        return floatWindow != null;
    }

    public static void updateDuration(String duration) {
        CallFloatWindow window = floatWindow;
        if (window != null) {
            window.setCallFloatText(duration);
        }
    }

    private static void removeWindow() {
        mainHandler.post(() -> {
            CallFloatWindow window = floatWindow;
            floatWindow = null;
            if (window != null) {
                window.setViewAdded(false);
                window.release();
                try {
                    windowManager.removeView(window);
                } catch (RuntimeException e) {
                    // already removed
                }
            }
        });
    }
}
