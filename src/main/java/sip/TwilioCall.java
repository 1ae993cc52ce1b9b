/*
 * Thin wrapper over an outgoing SIP endpoint call that hands dialing, hang-up and the call id
 * lookup unchanged to the held Outgoing.
 */
package sip;

import com.plivo.endpoint.Outgoing;

import java.util.Map;

/**
 * An outgoing SIP call of the endpoint in voip.Settings2.
 */
public class TwilioCall {
    private final Outgoing outgoing;

    public TwilioCall(Outgoing outgoing) {
        this.outgoing = outgoing;
    }

    public boolean call(String to, Map<String, String> headers) {
        return outgoing.call(to, headers);
    }

    public void hangup() {
        outgoing.hangup();
    }

    public String getCallId() {
        return outgoing.getCallId();
    }
}
