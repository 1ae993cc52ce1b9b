/*
 * Stand-in for the Twilio Voice Android SDK: an incoming call that rings until accepted or
 * rejected. No network; calls are moved through their states by the stand-in itself on the main
 * looper. Tokens are whatever the app passes.
 */
package com.twilio.voice;

import android.content.Context;

public class CallInvite {
    private final String from;
    private final String to;

    CallInvite(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public Call accept(Context context, Call.Listener listener) {
        Call call = new Call(from, to, listener);
        call.start(false);
        return call;
    }

    public void reject(Context context) {
    }
}
