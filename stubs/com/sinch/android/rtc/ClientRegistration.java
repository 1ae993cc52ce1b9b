/*
 * Stand-in for the Sinch Android RTC SDK: hands a token to a client that asked for credentials. No
 * network; the stand-in moves its client and calls through their states itself on the main looper.
 * Tokens are whatever the app passes.
 */
package com.sinch.android.rtc;

public class ClientRegistration {
    private final SinchClient client;

    ClientRegistration(SinchClient client) {
        this.client = client;
    }

    public void register(String jwt) {
        client.onRegistration(jwt);
    }
}
