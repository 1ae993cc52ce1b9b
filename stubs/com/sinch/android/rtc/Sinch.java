/*
 * Stand-in for the Sinch Android RTC SDK: the entry point that hands out client builders. No
 * network; the stand-in moves its client and calls through their states itself on the main looper.
 * Tokens are whatever the app passes.
 */
package com.sinch.android.rtc;

public class Sinch {
    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
