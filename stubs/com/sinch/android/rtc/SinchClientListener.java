/*
 * Stand-in for the Sinch Android RTC SDK: what a client reports. No network; the stand-in moves its
 * client and calls through their states itself on the main looper. Tokens are whatever the app
 * passes.
 */
package com.sinch.android.rtc;

public interface SinchClientListener {
    void onClientFailed(SinchClient client, SinchError error);

    void onClientStarted(SinchClient client);

    default void onLogMessage(int level, String area, String message) {
    }

    default void onLogMessage(int level, String area, String message, Throwable throwable) {
    }

    void onCredentialsRequired(ClientRegistration clientRegistration);

    void onUserRegistered();

    void onUserRegistrationFailed(SinchError error);

    void onPushTokenRegistered();

    void onPushTokenRegistrationFailed(SinchError error);

    void onPushTokenUnregistered();

    void onPushTokenUnregistrationFailed(SinchError error);
}
