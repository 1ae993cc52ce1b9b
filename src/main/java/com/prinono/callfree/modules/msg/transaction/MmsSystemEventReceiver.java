/*
 * Reacts to three broadcast actions and ignores all others. For the content-changed action it
 * reads the deleted_contents Uri. For a connectivity change it looks up the MMS mobile network
 * and, when verbose logging is on, logs whether it is available and connected. After boot it
 * refreshes the message indicator and starts NotificationService with a cancel-auto-mode action.
 */
package com.prinono.callfree.modules.msg.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.prinono.callfree.service.NotificationService;

import common.debug.log.Logger;

/**
 * Receives system events such as content changes, connectivity changes and boot completion.
 */
public class MmsSystemEventReceiver extends BroadcastReceiver {
    /**
     * Kept in a static field so it is shared across broadcasts. It is fetched from the context
     * only on the first connectivity change.
     */
    private static ConnectivityManager sConnMgr;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.isLoggable("Mms", Log.VERBOSE)) {
            Logger.d("Mms", "Intent received: " + intent);
        }

        String action = intent.getAction();

        if (action.equals("com.prinono.callfree.CONTENT_CHANGED")) {
            Uri changed = intent.getParcelableExtra("deleted_contents");
        } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            if (sConnMgr == null) {
                sConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            // Only the MMS network type is queried. A null result means the device has no such
            // network, and the receiver then returns without logging.
            NetworkInfo mmsNetworkInfo = sConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);

            if (mmsNetworkInfo == null) {
                return;
            }

            boolean available = mmsNetworkInfo.isAvailable();
            boolean connected = mmsNetworkInfo.isConnected();

            if (Logger.isLoggable("Mms", Log.VERBOSE)) {
                Logger.d("Mms", "TYPE_MOBILE_MMS available = " + available + ", isConnected = " + connected);
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Refresh the new message indicator for all threads after boot.
            MessagingNotification.updateNewMessageIndicatorInBackground(context, -2L, false);
            // The action set on this intent tells NotificationService which request it is
            // receiving.
            Intent serviceIntent = new Intent(context, NotificationService.class);
            serviceIntent.setAction("com.prinono.callfree.CANCEL_AUTO_MODE");
            // From Android O on, a service started this way must go through
            // startForegroundService, which requires the service to call startForeground shortly
            // afterwards. Older versions use plain startService.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }

}
