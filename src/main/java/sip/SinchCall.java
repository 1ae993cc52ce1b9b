package sip;

import com.plivo.endpoint.Incoming;

/**
 * An incoming SIP call of the endpoint in voip.Settings2.
 */
public class SinchCall {
    private final Incoming incoming;

    public SinchCall(Incoming incoming) {
        this.incoming = incoming;
    }

    /**
     * The caller's SIP address, e.g. "sip:alice@host".
     */
    public String getFrom() {
        return incoming.getFromContact();
    }

    public void answer() {
        incoming.answer();
    }

    public void reject() {
        incoming.reject();
    }

    public void hangup() {
        incoming.hangup();
    }
}
