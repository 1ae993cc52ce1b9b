package com.adsdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.Nullable;

/**
 * Listens for device online state. Once registered, the listener is notified of the
 * first state received and afterwards only of changes to connectivity.
 */
public class ConnectivityMonitor {

    public final Context appContext;
    @Nullable
    public ConnectivityReceiver activeReceiver;

    public ConnectivityMonitor(Context context) {
        // Holding the application context keeps the registered receiver from tying up an Activity.
        appContext = context.getApplicationContext();
    }

    public void registerListener(ConnectivityListener connectivityListener) {
        // Call unregisterListener before registering again. This field keeps only the newest
        // receiver, and only that one can be unregistered.
        this.activeReceiver = new ConnectivityReceiver(connectivityListener);
        appContext.registerReceiver(activeReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterListener() {
        if (activeReceiver != null) {
            appContext.unregisterReceiver(activeReceiver);
            // Clearing the field turns a second unregisterListener call into a no-op.
            activeReceiver = null;
        }
    }

    /**
     * Implement to receive online state.
     */
    public interface ConnectivityListener {
        /**
         * Called when the device online state changes
         *
         */
        void onConnectivityChanged(boolean hasConnection);
    }

    /**
     * Monitors for online state with the help of {@link BroadcastReceiver}.
     */
    public static class ConnectivityReceiver extends BroadcastReceiver {

        public final ConnectivityListener listener;
        public boolean lastConnectivity = false;
        /**
         * Each registration creates a new receiver, so the first event after registering is always
         * delivered.
         */
        public boolean firstEventPending = true;

        public ConnectivityReceiver(ConnectivityListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent networkChangeIntent) {
            // The CONNECTIVITY_ACTION event is sticky and will be delivered to the receiver each
            // time it's re-registered; we only want to pass on this state if it's actually new.
            boolean noConnectivity = networkChangeIntent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            boolean firstEvent = firstEventPending;
            // This marks that the first event has been processed and _all_ subsequent events
            // are possibly not-new.
            firstEventPending = false;
            // lastConnectivity holds the last noConnectivity value, not the online state. Example:
            // a first offline event reports false, a repeat is dropped, and a later online event
            // reports true.
            if (!firstEvent && lastConnectivity == noConnectivity) {
                return;
            }

            lastConnectivity = noConnectivity;
            listener.onConnectivityChanged(!noConnectivity);
        }
    }
}
