/*
 * Stand-in for the Twilio Voice Android SDK: a call. connect() rings after one second and connects
 * two seconds later; disconnect() ends it. No network; calls are moved through their states by the
 * stand-in itself on the main looper. Tokens are whatever the app passes.
 */
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Call {
    public enum State {
        CONNECTING, RINGING, CONNECTED, RECONNECTING, DISCONNECTED
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    static final Handler handler = new Handler(Looper.getMainLooper());

    private final String sid = "CA" + UUID.randomUUID().toString().replace("-", "");
    private final String from;
    private final String to;
    private final Listener listener;
    private State state = State.CONNECTING;
    private boolean muted;

    Call(String from, String to, Listener listener) {
        this.from = from;
        this.to = to;
        this.listener = listener;
    }

    /**
     * Outgoing: rings, then connects. Incoming (accepted invite): connects at once.
     */
    void start(boolean outgoing) {
        if (outgoing) {
            handler.postDelayed(() -> {
                if (state == State.CONNECTING) {
                    state = State.RINGING;
                    listener.onRinging(this);
                }
            }, 1000);
            handler.postDelayed(() -> {
                if (state == State.RINGING) {
                    state = State.CONNECTED;
                    listener.onConnected(this);
                }
            }, 3000);
        } else {
            handler.post(() -> {
                if (state == State.CONNECTING) {
                    state = State.CONNECTED;
                    listener.onConnected(this);
                }
            });
        }
    }

    void fail(CallException e) {
        state = State.DISCONNECTED;
        handler.post(() -> listener.onConnectFailure(this, e));
    }

    public String getSid() {
        return sid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public State getState() {
        return state;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public void sendDigits(String digits) {
    }

    public void disconnect() {
        if (state != State.DISCONNECTED) {
            state = State.DISCONNECTED;
            handler.post(() -> listener.onDisconnected(this, null));
        }
    }
}
