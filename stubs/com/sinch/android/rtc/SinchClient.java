/*
 * Stand-in for the Sinch Android RTC SDK: the client. start() asks its listeners for credentials; a
 * non-empty token with an application key registers the user (and the push token, when one is
 * configured), anything else fails the client. No network; the stand-in moves its client and calls
 * through their states itself on the main looper. Tokens are whatever the app passes.
 */
package com.sinch.android.rtc;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.calling.CallController;

import java.util.ArrayList;
import java.util.List;

public class SinchClient {
    static final Handler handler = new Handler(Looper.getMainLooper());

    private final String userId;
    private final String applicationKey;
    private final PushConfiguration pushConfiguration;
    private final List<SinchClientListener> listeners = new ArrayList<>();
    private final CallController callController = new CallController(this);
    private boolean started;

    SinchClient(SinchClientBuilder builder) {
        this.userId = builder.userId;
        this.applicationKey = builder.applicationKey;
        this.pushConfiguration = builder.pushConfiguration;
    }

    public void addSinchClientListener(SinchClientListener listener) {
        listeners.add(listener);
    }

    public CallController getCallController() {
        return callController;
    }

    public boolean isStarted() {
        return started;
    }

    /** Stops the client: it leaves the started state and tells its listeners nothing more. */
    public void terminateGracefully() {
        started = false;
        listeners.clear();
    }

    public void start() {
        handler.post(() -> {
            ClientRegistration registration = new ClientRegistration(this);
            for (SinchClientListener l : new ArrayList<>(listeners)) {
                l.onCredentialsRequired(registration);
            }
        });
    }

    void onRegistration(String jwt) {
        handler.post(() -> {
            boolean ok = jwt != null && !jwt.isEmpty() && applicationKey != null && !applicationKey.isEmpty()
                    && userId != null && !userId.isEmpty();
            List<SinchClientListener> copy = new ArrayList<>(listeners);
            if (!ok) {
                SinchError error = new SinchError("registration refused: missing token, application key or user id");
                for (SinchClientListener l : copy) {
                    l.onUserRegistrationFailed(error);
                    l.onClientFailed(this, error);
                }
                return;
            }
            started = true;
            for (SinchClientListener l : copy) {
                l.onUserRegistered();
                l.onClientStarted(this);
                String token = pushConfiguration == null ? null : pushConfiguration.registrationToken;
                if (token != null && !token.isEmpty()) {
                    l.onPushTokenRegistered();
                } else {
                    l.onPushTokenRegistrationFailed(new SinchError("no push token"));
                }
            }
        });
    }

    /**
     * A call push for a started client rings as an incoming call.
     */
    public void relayRemotePushNotification(SinchPush.Payload payload) {
        if (started && payload != null) {
            callController.incoming(payload);
        }
    }
}
