/*
 * Stand-in for the Twilio Voice Android SDK: what Voice.handleMessage finds in a push. No network;
 * calls are moved through their states by the stand-in itself on the main looper. Tokens are
 * whatever the app passes.
 */
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);

    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException);
}
