/*
 * Stand-in for the Vungle SDK's thread helper, the one member the app calls: runs a task on the
 * main thread (at once when already there, else posted to the main looper).
 */
package com.vungle.warren.utility;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
