/*
 * Stand-in for the Sinch Android RTC SDK: the FCM push settings of a client. No network; the
 * stand-in moves its client and calls through their states itself on the main looper. Tokens are
 * whatever the app passes.
 */
package com.sinch.android.rtc;

public class PushConfiguration {
    final String senderId;
    final String registrationToken;

    private PushConfiguration(String senderId, String registrationToken) {
        this.senderId = senderId;
        this.registrationToken = registrationToken;
    }

    public static FcmBuilder fcmPushConfigurationBuilder() {
        return new FcmBuilder();
    }

    public static class FcmBuilder {
        private String senderId;
        private String registrationToken;

        public FcmBuilder senderID(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public FcmBuilder registrationToken(String registrationToken) {
            this.registrationToken = registrationToken;
            return this;
        }

        public PushConfiguration build() {
            return new PushConfiguration(senderId, registrationToken);
        }
    }
}
