/*
 * Stand-in for the Sinch Android RTC SDK: an error of a client or registration. No network; the
 * stand-in moves its client and calls through their states itself on the main looper. Tokens are
 * whatever the app passes.
 */
package com.sinch.android.rtc;

public class SinchError {
    private final String message;

    public SinchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
