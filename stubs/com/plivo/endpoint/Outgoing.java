/*
 * Stand-in for the Plivo Android endpoint SDK: an outgoing call. With a logged-in endpoint it
 * rings after one second and is answered two seconds later; hangup ends it. No network.
 */
package com.plivo.endpoint;

import java.util.Map;
import java.util.UUID;

public class Outgoing {
    private final Endpoint endpoint;
    private final String callId = UUID.randomUUID().toString();
    private boolean active;

    Outgoing(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public String getCallId() {
        return callId;
    }

    public boolean call(String dest, Map<String, String> headers) {
        if (!endpoint.isLoggedIn() || dest == null || dest.isEmpty()) {
            endpoint.handler.post(() -> endpoint.listener.onOutgoingCallInvalid(this));
            return false;
        }
        active = true;
        endpoint.handler.post(() -> endpoint.listener.onOutgoingCall(this));
        endpoint.handler.postDelayed(() -> {
            if (active) endpoint.listener.onOutgoingCallRinging(this);
        }, 1000);
        endpoint.handler.postDelayed(() -> {
            if (active) endpoint.listener.onOutgoingCallAnswered(this);
        }, 3000);
        return true;
    }

    public void hangup() {
        if (active) {
            active = false;
            endpoint.handler.post(() -> endpoint.listener.onOutgoingCallHangup(this));
        }
    }
}
