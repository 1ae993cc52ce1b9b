/*
 * Stand-in for the Plivo Android endpoint SDK: a SIP endpoint with no network. login succeeds for
 * any non-empty credentials; calls are moved through their states by the stand-in itself on the
 * main looper (see Outgoing and Incoming). Tokens are whatever the app passes.
 */
package com.plivo.endpoint;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class Endpoint {
    final Handler handler = new Handler(Looper.getMainLooper());
    final EventListener listener;
    final boolean debug;
    private boolean loggedIn;

    private Endpoint(boolean debug, EventListener listener) {
        this.debug = debug;
        this.listener = listener;
    }

    public static Endpoint newInstance(boolean debug, EventListener listener) {
        return new Endpoint(debug, listener);
    }

    public boolean login(String username, String password, String deviceToken) {
        loggedIn = username != null && !username.isEmpty() && password != null && !password.isEmpty()
                && deviceToken != null && !deviceToken.isEmpty();
        if (loggedIn) {
            handler.post(listener::onLogin);
        } else {
            handler.post(listener::onLoginFailed);
        }
        return loggedIn;
    }

    public void logout() {
        if (loggedIn) {
            loggedIn = false;
            handler.post(listener::onLogout);
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public Outgoing createOutgoingCall() {
        return new Outgoing(this);
    }

    /**
     * A push for this endpoint rings as an incoming call from the push's "from" value.
     */
    public void relayVoipPushNotification(Map<String, String> data) {
        if (!loggedIn || data == null) {
            return;
        }
        final Incoming incoming = new Incoming(this, data.get("from"), new HashMap<>(data));
        handler.post(() -> listener.onIncomingCall(incoming));
    }
}
