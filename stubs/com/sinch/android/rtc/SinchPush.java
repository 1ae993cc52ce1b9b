/*
 * Stand-in for the Sinch Android RTC SDK: tells call pushes (data with a "sinch" key) from others.
 * No network; the stand-in moves its client and calls through their states itself on the main
 * looper. Tokens are whatever the app passes.
 */
package com.sinch.android.rtc;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SinchPush {
    public static boolean isSinchPushPayload(Map data) {
        return data != null && data.containsKey("sinch");
    }

    public static Payload queryPushNotificationPayload(Context context, Map data) {
        return new Payload(data);
    }

    public static class Payload {
        final Map<String, String> data = new HashMap<>();

        Payload(Map<?, ?> data) {
            for (Map.Entry<?, ?> e : data.entrySet()) {
                this.data.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
    }
}
