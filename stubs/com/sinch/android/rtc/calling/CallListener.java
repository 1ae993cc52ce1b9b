/*
 * Stand-in for the Sinch Android RTC SDK: what a call reports as it moves through its states. No
 * network; the stand-in moves its client and calls through their states itself on the main looper.
 * Tokens are whatever the app passes.
 */
package com.sinch.android.rtc.calling;

public interface CallListener {
    void onCallProgressing(Call call);

    void onCallEstablished(Call call);

    void onCallEnded(Call call);

    default void onCallRinging(Call call) {
    }

    default void onCallAnswered(Call call) {
    }
}
