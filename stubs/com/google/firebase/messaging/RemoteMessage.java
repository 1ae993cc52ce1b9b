/*
 * Stand-in for an FCM message: built from the extras of a "com.google.firebase.MESSAGING_EVENT"
 * intent, as the real one is. Data holds every string extra except FCM's own keys ("google.",
 * "gcm.", "from", "message_type", "collapse_key"); a message carries a notification when it has
 * "gcm.n." or "gcm.notification." keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) {
                return new Notification();
            }
        }
        return null;
    }

    public static class Notification {
    }
}
