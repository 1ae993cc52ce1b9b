/*
 * Stand-in for the Plivo Android endpoint SDK: an incoming call raised from a relayed push. It
 * rings until answered, rejected or hung up. No network.
 */
package com.plivo.endpoint;

import java.util.HashMap;
import java.util.UUID;

public class Incoming {
    private final Endpoint endpoint;
    private final String callId = UUID.randomUUID().toString();
    private final String from;
    private final HashMap<String, String> headers;
    private boolean ended;

    Incoming(Endpoint endpoint, String from, HashMap<String, String> headers) {
        this.endpoint = endpoint;
        this.from = from;
        this.headers = headers;
    }

    public String getCallId() {
        return callId;
    }

    public String getFromContact() {
        return from;
    }

    public HashMap<String, String> getHeaderDict() {
        return headers;
    }

    public void answer() {
    }

    public void reject() {
        if (!ended) {
            ended = true;
            endpoint.handler.post(() -> endpoint.listener.onIncomingCallRejected(this));
        }
    }

    public void hangup() {
        if (!ended) {
            ended = true;
            endpoint.handler.post(() -> endpoint.listener.onIncomingCallHangup(this));
        }
    }
}
