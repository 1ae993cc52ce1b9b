/*
 * Keeps one process-wide Settings2 that owns a single Plivo Endpoint, built on first use with the
 * debug flag set at that time. register stores the password in this object and the push token in
 * GlobalProperties before logging in, and later login calls reuse that stored password. Endpoint
 * callbacks arrive here as the EventListener and go to the current SettingsListener, with Incoming
 * legs wrapped in SinchCall and Outgoing legs in TwilioCall, each tagged with a CallStatus.
 * Callbacks that come while no listener is set are dropped.
 */
package voip;

import com.plivo.endpoint.Endpoint;
import com.plivo.endpoint.EventListener;
import com.plivo.endpoint.Incoming;
import com.plivo.endpoint.Outgoing;

import java.util.HashMap;

import sip.SinchCall;
import sip.TwilioCall;

/**
 * The SIP (Plivo) endpoint of the app, held by the application as its settings. It logs the SIP
 * account in, places outgoing calls, relays call pushes and reports every endpoint event to one
 * SettingsListener.
 */
public class Settings2 implements EventListener {

    public enum CallStatus {
        RINGING, ANSWERED, HANGUP, INVALID, REJECTED
    }

    public interface SettingsListener {
        void onLoggedOut();

        void onHeaders(HashMap map);

        void onMessage(String s);

        void onLogin(boolean ok);

        void onOutgoingCallStatus(TwilioCall call, CallStatus status);

        void onIncomingCallStatus(SinchCall call, CallStatus status);
    }

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls share
     * one instance.
     */
    private static Settings2 instance;
    /**
     * The endpoint's debug flag; read when the endpoint is first built.
     */
    private boolean debug;
    private Endpoint endpoint;
    /**
     * Only one listener at a time: setListener replaces it, and null silences the callbacks below.
     */
    private SettingsListener listener;
    private String password;

    private Settings2() {
    }

    public static synchronized Settings2 getInstance() {
        if (instance == null) {
            instance = new Settings2();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    private synchronized Endpoint getEndpoint() {
        if (endpoint == null) {
            // Built once, so a setDebug call after the first endpoint use has no effect on it.
            endpoint = Endpoint.newInstance(debug, this);
        }
        return endpoint;
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the password and push token for later logins, then logs in.
     */
    public void register(String user, String domain, String pushToken, String password) {
        // Must come before login, which reads this field.
        this.password = password;
        // Stored whatever the login result, so GlobalProperties.getToken reports this token even
        // if the login below fails.
        GlobalProperties.values.put("token", pushToken);
        login(user, domain, pushToken);
    }

    /**
     * Logs user@domain in with the password of the last register call.
     */
    public boolean login(String user, String domain, String pushToken) {
        return getEndpoint().login(user + "@" + domain, password, pushToken);
    }

    public TwilioCall getOutgoingCall() {
        // Each call asks the endpoint for a new outgoing leg and builds a new wrapper around it.
        return new TwilioCall(getEndpoint().createOutgoingCall());
    }

    public void relayIncomingPush(HashMap data) {
        getEndpoint().relayVoipPushNotification(data);
    }

    @Override
    public void onLogin() {
        if (listener != null) listener.onLogin(true);
    }

    @Override
    public void onLogout() {
        if (listener != null) listener.onLoggedOut();
    }

    @Override
    public void onLoginFailed() {
        if (listener != null) listener.onLogin(false);
    }

    @Override
    public void onIncomingDigitNotification(String digits) {
        if (listener != null) listener.onMessage(digits);
    }

    @Override
    public void onIncomingCall(Incoming incoming) {
        if (listener != null) {
            // Headers go out before the RINGING status, so a listener can use them while handling
            // the ring.
            listener.onHeaders(incoming.getHeaderDict());
            listener.onIncomingCallStatus(new SinchCall(incoming), CallStatus.RINGING);
        }
    }

    @Override
    public void onIncomingCallHangup(Incoming incoming) {
        // Each event builds a new wrapper, so two reports about one call are different objects.
        if (listener != null) listener.onIncomingCallStatus(new SinchCall(incoming), CallStatus.HANGUP);
    }

    @Override
    public void onIncomingCallRejected(Incoming incoming) {
        if (listener != null) listener.onIncomingCallStatus(new SinchCall(incoming), CallStatus.REJECTED);
    }

    @Override
    public void onOutgoingCall(Outgoing outgoing) {
    }

    @Override
    public void onOutgoingCallRinging(Outgoing outgoing) {
        if (listener != null) listener.onOutgoingCallStatus(new TwilioCall(outgoing), CallStatus.RINGING);
    }

    @Override
    public void onOutgoingCallAnswered(Outgoing outgoing) {
        if (listener != null) listener.onOutgoingCallStatus(new TwilioCall(outgoing), CallStatus.ANSWERED);
    }

    @Override
    public void onOutgoingCallRejected(Outgoing outgoing) {
        if (listener != null) listener.onOutgoingCallStatus(new TwilioCall(outgoing), CallStatus.REJECTED);
    }

    @Override
    public void onOutgoingCallHangup(Outgoing outgoing) {
        if (listener != null) listener.onOutgoingCallStatus(new TwilioCall(outgoing), CallStatus.HANGUP);
    }

    @Override
    public void onOutgoingCallInvalid(Outgoing outgoing) {
        if (listener != null) listener.onOutgoingCallStatus(new TwilioCall(outgoing), CallStatus.INVALID);
    }
}
