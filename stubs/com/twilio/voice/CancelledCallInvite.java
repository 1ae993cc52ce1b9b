/*
 * Stand-in for the Twilio Voice Android SDK: an incoming call the caller gave up. No network; calls
 * are moved through their states by the stand-in itself on the main looper. Tokens are whatever the
 * app passes.
 */
package com.twilio.voice;

public class CancelledCallInvite {
    private final String from;

    CancelledCallInvite(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }
}
