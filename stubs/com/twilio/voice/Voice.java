/*
 * Stand-in for the Twilio Voice Android SDK: registration, dialling and push handling. No network;
 * calls are moved through their states by the stand-in itself on the main looper. Tokens are
 * whatever the app passes.
 */
package com.twilio.voice;

import android.content.Context;

import java.util.Map;

public class Voice {
    public enum RegistrationChannel {
        FCM
    }

    /**
     * Any non-empty access and push token registers.
     */
    public static void register(String accessToken, RegistrationChannel channel, String fcmToken,
                                RegistrationListener listener) {
        if (accessToken != null && !accessToken.isEmpty() && fcmToken != null && !fcmToken.isEmpty()) {
            Call.handler.post(() -> listener.onRegistered(accessToken, fcmToken));
        } else {
            Call.handler.post(() -> listener.onError(
                    new RegistrationException(20101, "Invalid access token"), accessToken, fcmToken));
        }
    }

    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        Call call = new Call(options.params.get("From"), options.params.get("To"), listener);
        if (options.accessToken == null || options.accessToken.isEmpty()) {
            call.fail(new CallException(20101, "Invalid access token"));
        } else {
            call.start(true);
        }
        return call;
    }

    /**
     * A call push ("twi_message_type" other than "twilio.voice.cancel") becomes an invite from
     * its "twi_from"; a cancel push becomes a cancelled invite. Returns false for other data.
     */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        if (data == null || !data.containsKey("twi_account_sid")) {
            return false;
        }
        String from = data.get("twi_from");
        String to = data.get("twi_to");
        if ("twilio.voice.cancel".equals(data.get("twi_message_type"))) {
            Call.handler.post(() -> listener.onCancelledCallInvite(new CancelledCallInvite(from), null));
        } else {
            Call.handler.post(() -> listener.onCallInvite(new CallInvite(from, to)));
        }
        return true;
    }
}
