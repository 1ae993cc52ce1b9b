/*
 * Stand-in for the Twilio Voice Android SDK: an error of a call, with a code. No network; calls are
 * moved through their states by the stand-in itself on the main looper. Tokens are whatever the app
 * passes.
 */
package com.twilio.voice;

public class CallException extends Exception {
    private final int errorCode;

    public CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
