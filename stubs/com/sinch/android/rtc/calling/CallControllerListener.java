/*
 * Stand-in for the Sinch Android RTC SDK: told of incoming calls. No network; the stand-in moves
 * its client and calls through their states itself on the main looper. Tokens are whatever the app
 * passes.
 */
package com.sinch.android.rtc.calling;

public interface CallControllerListener {
    void onIncomingCall(CallController callController, Call call);
}
