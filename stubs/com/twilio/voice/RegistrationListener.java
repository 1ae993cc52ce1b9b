/*
 * Stand-in for the Twilio Voice Android SDK: the result of Voice.register. No network; calls are
 * moved through their states by the stand-in itself on the main looper. Tokens are whatever the app
 * passes.
 */
package com.twilio.voice;

public interface RegistrationListener {
    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
