/*
 * Stand-in for the Plivo Android endpoint SDK: the events an Endpoint reports. No network; the
 * stand-in endpoint raises these itself as its calls move through their states.
 */
package com.plivo.endpoint;

public interface EventListener {
    void onLogin();

    void onLogout();

    void onLoginFailed();

    void onIncomingDigitNotification(String digits);

    void onIncomingCall(Incoming incoming);

    void onIncomingCallHangup(Incoming incoming);

    void onIncomingCallRejected(Incoming incoming);

    void onOutgoingCall(Outgoing outgoing);

    void onOutgoingCallRinging(Outgoing outgoing);

    void onOutgoingCallAnswered(Outgoing outgoing);

    void onOutgoingCallRejected(Outgoing outgoing);

    void onOutgoingCallHangup(Outgoing outgoing);

    void onOutgoingCallInvalid(Outgoing outgoing);
}
