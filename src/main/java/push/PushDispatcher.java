/*
 * Routes call control and push handling to one of three calling back ends, chosen on each call by
 * User.checkCallServices(): the Twilio Voice SDK, a settings-driven SIP layer, or a Sinch client.
 * A caller must run init with a context before getInstance returns anything. After that,
 * updateToken fetches an FCM token, and registerToken uses it to register with whichever back end
 * is active. Incoming pushes enter through onPushReceived. accept, reject, disconnect, mute and
 * sendDigits then act on the call fields that those paths and the SDK callbacks fill in. State
 * changes go out as integer codes on the "messenger_dial_state_changed" and
 * "messenger_twilio_state_changed" channels, while the ringtone, audio mode and foreground call
 * service are switched along the way.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import call.free.international.phone.callfree.CallFreeApplication;
import call.free.international.phone.callfree.module.dial.calling.RingtonePlayer;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.twilio.CallManagerService;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.LogUtils;
import call.free.international.phone.callfree.tools.ServiceStarter;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchPush;
import com.sinch.android.rtc.calling.CallController;
import com.sinch.android.rtc.calling.CallControllerListener;
import com.sinch.android.rtc.calling.CallListener;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.MessageListener;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;
import com.vungle.warren.utility.ThreadUtil;

import analytics.Analytics;
import sip.SinchCall;
import sip.TwilioCall;
import voip.GlobalProperties;
import voip.Settings2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/*
 * I'm a messenger from twilio model. I send event/msg to event/message to UI.
 */
public class PushDispatcher  implements Call.Listener, RegistrationListener {

    /**
     * The one shared instance, created lazily by getInstance under the class lock and never
     * replaced afterwards.
     */
    private static PushDispatcher                   instance = null;
    /**
     * Set only by init. While it is null, getInstance returns null, and every SDK call in this
     * class passes it as its context.
     */
    private static Context                          appContext = null;
    /**
     * Current call in SIP mode. onOutgoingCallStatus stores a TwilioCall here and
     * onIncomingCallStatus stores a SinchCall. It is cleared when such a call ends, and also by
     * IncomingCallListener.onCallEnded.
     */
    private Object                                  activeCallObject;
    /**
     * Initialised when the constructor runs, so it reads appContext at that moment. getInstance
     * never constructs before init has supplied a context, and a later init does not
     * refresh this manager.
     */
    private AudioManager                            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Twilio Voice call assigned by makeCall, accept and onConnected, and cleared by
     * onDisconnected. In Twilio mode, mute, sendDigits and disconnect act only on this field.
     */
    private Call                                    activeCall;
    /**
     * Latest Twilio invite, assigned only in onCallInvite, so accept and reject act on whichever
     * invite arrived last.
     */
    private CallInvite                              pendingInvite;
    /**
     * Created anew at each SIP registration in registerToken and handed to the settings object as
     * its listener.
     */
    CallStateListener                               stateListener;
    /**
     * Twelve hours expressed in milliseconds, which is 43,200,000.
     */
    public static final long                        loginRetryDelay = TimeUnit.HOURS.toMillis(12);

    /**
     * Set by updateToken. In SIP mode it carries the account as "user@domain", and in Sinch mode
     * it is the credential given to the client.
     */
    private String           accessToken = null;
    /**
     * Set by updateCredential. Only SIP registration requires it to be non-empty.
     */
    private String           userId = null;
    private String           pushToken = null;

    /**
     * Audio mode saved by configureAudio(true) and restored by configureAudio(false). It stays
     * MODE_INVALID until the first call brings the audio into call mode.
     */
    private int previousAudioMode = AudioManager.MODE_INVALID;


    /**
     * Receives SIP-layer callbacks and turns them into the same event codes the Twilio callbacks
     * post. Only onLogin and the two call-status methods do anything.
     */
    class CallStateListener implements Settings2.SettingsListener {

        @Override
        public void onLoggedOut() {

        }

        @Override
        public void onHeaders(HashMap map) {

        }

        @Override
        public void onMessage(String s) {

        }

        @Override
        public void onLogin(boolean ok) {
            // A successful login posts 1000 on the registration channel. A failure stops the
            // ringtone, logs the error and posts 1001, matching onRegistered and onError. Both
            // posts go through the UI thread.
            if (ok) {
                ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1000)));
            } else {
                RingtonePlayer.getInstance().stop();
                Analytics.logEvent("tf_make_call_get_register_error");
                ThreadUtil.runOnUiThread(() ->
                        EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1001)));
            }
        }

        @Override
        public void onOutgoingCallStatus(TwilioCall call, Settings2.CallStatus status) {
            // The call becomes current before the switch, so disconnect can hang it up while it is
            // still ringing.
            activeCallObject = call;
            switch (status) {
                case RINGING:
                    break;
                case ANSWERED:

                    // ANSWERED reuses connectCall, which stops the ringtone, switches audio to
                    // communication mode, stores the call id and posts 1001.
                    connectCall();
                    break;

                case HANGUP:
                case INVALID:
                case REJECTED:
                    // All three end states share one teardown: the ringtone stops, audio is
                    // restored, the current call is cleared and 1002 is posted.
                    RingtonePlayer.getInstance().stop();
                    configureAudio(false);
                    activeCallObject = null;
                    ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1002)));
                    break;
                default:
                    break;

            }
        }

        @Override
        public void onIncomingCallStatus(SinchCall call, Settings2.CallStatus status) {
            activeCallObject = call;
            switch (status) {
                case RINGING:
                    String from = call.getFrom();
                    // strip the SIP scheme from the caller address
                    String caller = from.startsWith("sip:") ? from.substring(4) : from;
                    // The stripped address goes out with code 1003; for example "sip:12345" is
                    // posted as "12345". An address without the prefix is posted unchanged.
                    ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1003, caller)));
                    RingtonePlayer.getInstance().play(getContext());
                    LogUtils.log("->TwilioManager", "onRinging@368 --> ");
                    // startCallService builds its intent from appContext, which is the value
                    // getContext returns, so the service starts only once a context exists.
                    if (getContext() != null) {
                        startCallService();
                    }
                    break;
                case HANGUP:
                case INVALID:
                case REJECTED:
                    RingtonePlayer.getInstance().stop();
                    configureAudio(false);
                    activeCallObject = null;
                    ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1002)));
                    break;
                default:
                    break;
            }
        }
    }


    private PushDispatcher() {
    }


    /**
     * Stores the context only; the instance is built later by start or getInstance.
     */
    public static void init(Context context) {
        appContext = context;
    }

    /**
     * Builds the instance; runs after init, which supplies the context it needs.
     */
    public static void start() {
        getInstance();
    }


    /**
     * With true, it saves the current mode, takes transient voice-call focus and enters
     * MODE_IN_COMMUNICATION. With false, it restores the saved mode and gives up focus. Two true
     * calls in a row would save MODE_IN_COMMUNICATION as the mode to restore.
     */
    private void configureAudio(boolean onCall) {
        if (audioManager != null) {
            if (onCall) {
                previousAudioMode = audioManager.getMode();
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(previousAudioMode);
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    /**
     * Set by accept in Twilio mode, and cleared by every new invite and after every cancellation.
     */
    private boolean incomingAnswered = false;
    /**
     * Chooses which analytics event onConnected and connectCall log. Only accept in Twilio mode
     * sets it, and each connection clears it.
     */
    private boolean incomingCall = false;

    private void startCallService() {

        // Starts CallManagerService through ServiceStarter, passing the given tag string;
        // onRinging, onPushReceived and the incoming-call handlers call this.
        Intent foreServiceIntent = new Intent(appContext, CallManagerService.class);

        ServiceStarter.startServiceCompat(appContext, foreServiceIntent, "TextFreeUtil - 237");
    }


    /**
     * Returns null until init has been called, and afterwards always the same instance.
     * Creation runs under the class lock, so concurrent first calls still build only one.
     */
    public static PushDispatcher getInstance() {
        synchronized (PushDispatcher.class) {
            if(appContext == null) {
                return null;
            } else if(instance == null) {
                instance = new PushDispatcher();
            }
            return instance;
        }
    }

    /**
     * Only a successful task reaches registerToken. A failed one posts no event, so no
     * registration result ever arrives for it.
     */
    private void onFcmTokenComplete(Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult();
            registerToken(token);
        }
    }

    public void updateToken(String accessToken, String sinchAppKey) {
        this.sinchAppKey = sinchAppKey;
        this.accessToken = accessToken;
        // Both fields are set first because registerToken reads accessToken and sinchAppKey. The
        // token request is asynchronous, registerToken runs only when it succeeds, and a failed
        // request posts nothing.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onFcmTokenComplete(task));
    }

    /**
     * Stored for registerToken, which needs a non-empty userId only in SIP mode.
     */
    public void updateCredential(String userId) {
        this.userId = userId;
    }

    /**
     * Applies only to the Twilio call; SIP and Sinch calls are not muted here.
     */
    public void mute(boolean muted) {
        if(activeCall != null) {
            activeCall.mute(muted);
        }
    }

    /**
     * Built in Sinch mode by registerToken, which ends any earlier client first. makeCall places
     * calls through it only once it has started.
     */
    private SinchClient sinchClient;
    /**
     * Current Sinch call, reassigned by makeCall, by incoming calls and by most listener
     * callbacks.
     */
    private com.sinch.android.rtc.calling.Call sinchCall;

    public void setSinchCall(com.sinch.android.rtc.calling.Call sinchCall) {
        this.sinchCall = sinchCall;
    }

    // Call services: 0 = Twilio, 1 = SIP, anything else = Sinch.
    public boolean accept() {
        // Accepting with this as the listener routes the call's later onConnected and
        // onDisconnected callbacks back into this class. Both flags are set so that the connection
        // is logged as incoming and a later cancellation of the same invite is not announced.
        if (User.checkCallServices() == 0) {
            if(pendingInvite != null) {
                activeCall = pendingInvite.accept(appContext, this);
                incomingAnswered = true;
                incomingCall = true;
                return true;
            }
        } else if (User.checkCallServices() == 1) {
            // Only an incoming SinchCall can be answered in SIP mode. connectCall runs at once
            // rather than waiting for a status callback.
            if(activeCallObject != null && activeCallObject instanceof SinchCall) {
                ((SinchCall)activeCallObject).answer();
                connectCall();
                return true;
            }
        } else {
            if (sinchCall != null) {
                sinchCall.answer();
            }
            // In Sinch mode this returns true even when no call is held.
            return true;
        }
        return false;
    }

    // Extracts the call sid from the SIP extra headers of a push payload.
    private String parseCallSid(String extraHeader) {
        // For example, "X-PH-callSid: CA12&X-PH-uid: 9" yields "CA12". The sid must be followed by
        // "&" and contain no whitespace, and when nothing matches the method returns "".
        java.util.regex.Pattern sidPattern = java.util.regex.Pattern.compile("X-PH-callSid: (\\S+)&");

        java.util.regex.Matcher matcher = sidPattern.matcher(extraHeader);
        if (matcher.find()) {

            String callSid = matcher.group(1);
            return callSid;
        }

        return "";
    }

    @Override
    public void onConnectFailure(Call call, CallException e) {
        RingtonePlayer.getInstance().stop();
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", e.getErrorCode());
        bundle.putString("errorMsg", e.getMessage());
        Analytics.logEventWithBundle("tf_make_call_onConnectFailure", bundle);
        EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1002));
    }

    @Override
    public void onConnected(Call call) {
        RingtonePlayer.getInstance().stop();
        // Audio enters call mode only once the Twilio call connects; while it rings, the ringtone
        // plays under the normal mode.
        configureAudio(true);
        this.activeCall = call;
        if(activeCall != null) {
            // The sid goes under "pref_key_calling_sid", the same key connectCall and
            // onPushReceived write, so the key holds the sid of whichever call wrote last.
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("pref_key_calling_sid", activeCall.getSid()).apply();
        }
        if(incomingCall) {
            Analytics.logEvent("tf_make_call_onConnected_incoming");
        } else {
            Analytics.logEvent("tf_make_call_onConnected");
        }
        // Reset so the next connected call counts as outgoing unless accept sets it again.
        incomingCall = false;
        EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1001));
    }

    @Override
    public void onReconnecting(Call call, CallException e) {

    }

    @Override
    public void onReconnected(Call call) {

    }

    @Override
    public void onDisconnected(Call call,  CallException e) {

        RingtonePlayer.getInstance().stop();
        configureAudio(false);
        this.activeCall = null;
        if (e != null) {
            final String msg = String.format("Call Error: %d, %s", e.getErrorCode(), e.getMessage());
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", e.getErrorCode());
            bundle.putString("errorMsg", e.getMessage());
            Analytics.logEventWithBundle("make_call_get_disconnect", bundle);
        }

        EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1002));
    }


    @Override
    public void onError(RegistrationException error, String accessToken, String fcmToken) {
        RingtonePlayer.getInstance().stop();
        final String message = String.format("Registration Error: %d, %s", error.getErrorCode(), error.getMessage());
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", error.getErrorCode());
        bundle.putString("errorMsg", error.getMessage());
        Analytics.logEventWithBundle("tf_make_call_get_register_error", bundle);
        EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1001));
    }

    @Override
    public void onRegistered(String accessToken, String fcmToken) {
        // Posts 1000 on the registration channel; the same code is posted by onLogin for SIP and
        // by onUserRegistered for Sinch.
        EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1000));
    }

    public static Context getContext() {
        return appContext;
    }

    @Override
    public void onRinging(Call call) {

        RingtonePlayer.getInstance().play(appContext);

        Bundle bundle = new Bundle();
        bundle.putString("Sid", call.getSid());
        bundle.putString("State", call.getState().toString());
        bundle.putString("From", call.getFrom());
        bundle.putString("To", call.getTo());
        Analytics.logEventWithBundle("tf_make_call_onRinging", bundle);

        if (appContext != null) {
            startCallService();
        }
    }

    /**
     * In SIP mode either call type can be hung up. In Sinch mode this returns true even without a
     * call, and in the other modes it returns false when nothing is held.
     */
    public boolean disconnect() {
        if (User.checkCallServices() == 0) {
            if(activeCall != null) {
                activeCall.disconnect();
                return true;
            }
        } else if (User.checkCallServices() == 1) {
            if(activeCallObject != null) {
                if(activeCallObject instanceof TwilioCall) {
                    ((TwilioCall)activeCallObject).hangup();
                } else {
                    ((SinchCall)activeCallObject).hangup();
                }
                return true;
            }
        } else {
            if (sinchCall != null) {
                sinchCall.hangup();
            }
            return true;
        }
        return false;
    }

    public boolean isRegistered() {
        // True once updateToken has supplied a non-empty token, whether or not registration with
        // the back end succeeded.
        return !(TextUtils.isEmpty(accessToken));
    }

    public boolean makeCall(final String callerPhoneNumber, final String toPhoneNumber) {

        // This check applies to every mode, so no call is placed before updateToken has run.
        if (TextUtils.isEmpty(accessToken)) {
            Analytics.logEvent("tf_make_call_fail_token_or_uid_null");
            return false;
        }

        // Only the Twilio call is checked here. A DISCONNECTED Twilio call still held in
        // activeCall does not block a new one.
        if (activeCall != null && activeCall.getState() != Call.State.DISCONNECTED) {
            Analytics.logEvent("make_call_fail_al_in_call");
            return false;
        }

        // The stored flag defaults to true, and onPushReceived writes false whenever an incoming
        // push is handled, so later calls go out with "false".
        boolean record = AppPrefs.getInstance().getBoolean("pref_boolean_record", true);
        Analytics.logEvent("call_record_" + record);

        if (User.checkCallServices() == 0) {
            HashMap<String, String> params = new HashMap<>();
            params.put("Uid", User.getInstance().getUid());
            params.put("device", User.getInstance().getUid());
            params.put("From", TextUtils.isEmpty(User.getInstance().getNumber()) ? "anonymous" : User.getInstance().getNumber());
            params.put("callerNumber", callerPhoneNumber);
            params.put("record", record + "");
            params.put("version", "2.0.3");
            params.put("To", toPhoneNumber);
            // 1000 is posted before connecting, so the dialing state shows before any SDK
            // callback. Voice.connect returns the call object at once, and its progress arrives
            // through the Call.Listener methods above.
            EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1000));

            ConnectOptions connectOptions = new ConnectOptions.Builder(accessToken)
                    .params(params)
                    .build();
            activeCall = Voice.connect(appContext, connectOptions, this);

        } else if (User.checkCallServices() == 1) {
            EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1000));
            // When the settings object has no outgoing call, 1000 has still been posted and the
            // method still returns true, yet nothing is dialed.
            TwilioCall twilioCall = CallFreeApplication.getInstance().getSettings().getOutgoingCall();
            HashMap<String, String> customHeaders = new HashMap<>();
            customHeaders.put("X-PH-uid", User.getInstance().getUid());
            customHeaders.put("X-PH-from", callerPhoneNumber);
            if(twilioCall != null) {
                twilioCall.call(toPhoneNumber, customHeaders);
            }

        } else {
            // An unstarted or missing client places no call, but the method still returns true.
            if (sinchClient != null && sinchClient.isStarted()) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Uid", User.getInstance().getUid());
                headers.put("From", callerPhoneNumber);
                headers.put("To", toPhoneNumber);

                // The call is stored and given OutgoingCallListener so that its establish and end
                // events post 1001 and 1002.
                com.sinch.android.rtc.calling.Call call = sinchClient.getCallController().callPhoneNumber(toPhoneNumber, callerPhoneNumber, headers);
                setSinchCall(call);
                call.addCallListener(new OutgoingCallListener());
            }

        }
        Analytics.logEvent("tf_make_call_send_twilio_cmd");
        // True means the command was issued or skipped by a mode branch, not that the call
        // connected.
        return true;
    }

    /**
     * Shared by SIP answers in accept and by the ANSWERED status. It does the same work
     * onConnected does for Twilio, but posts through the UI thread and takes the id from a
     * TwilioCall only.
     */
    public void connectCall() {
        RingtonePlayer.getInstance().stop();
        configureAudio(true);
        if(activeCallObject instanceof TwilioCall) {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("pref_key_calling_sid", ((TwilioCall)activeCallObject).getCallId()).apply();
        }
        if(incomingCall) {
            Analytics.logEvent("tf_make_call_onConnected_incoming");
        } else {
            Analytics.logEvent("tf_make_call_onConnected");
        }
        incomingCall = false;
        ThreadUtil.runOnUiThread(() ->
                EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1001)));
    }

    public void onPushReceived(Map data) {
        // The call service is started before any mode branch, so every push starts it even if no
        // call follows.
        startCallService();
        if(User.checkCallServices() == 0) {
            // Twilio parses the payload itself and calls back with either an invite or a
            // cancellation.
            Voice.handleMessage(appContext, data, new MessageListener() {
                @Override
                public void onCallInvite(CallInvite callInvite) {
                    // Clearing the flag on each new invite means an earlier accept cannot silence
                    // this invite's cancellation.
                    incomingAnswered = false;
                    pendingInvite = callInvite;
                    String from = pendingInvite.getFrom();
                    if (pendingInvite != null) {
                        // Incoming calls turn recording off, and the flag stays off for later
                        // outgoing calls made by makeCall.
                        AppPrefs.getInstance().putBoolean("pref_boolean_record", false);
                        EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1003, from));
                    }
                }

                @Override
                public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException) {
                    // incomingAnswered, set by accept, suppresses the cancellation notice for
                    // an invite the user already accepted. It is cleared after every cancellation,
                    // so it affects only one.
                    if (!incomingAnswered) {
                        EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1004, cancelledCallInvite.getFrom()));
                    }
                    incomingAnswered = false;
                }
            });
        } else if(User.checkCallServices() == 1) {
            // In this mode sipUser and sipDomain are set only by registerToken, so a push handled
            // before a successful registration logs in with null values. The payload is copied
            // into a new HashMap before it is relayed.
            String token = GlobalProperties.getToken();
            // The sid is stored under the same preference key that connectCall overwrites once the
            // call is answered.
            String callSid = parseCallSid((String) data.get("extraHeaders"));
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("pref_key_calling_sid", callSid).apply();
            boolean ok = CallFreeApplication.getInstance().getSettings().login(sipUser, sipDomain, token);
            if(ok) {
                CallFreeApplication.getInstance().getSettings().relayIncomingPush(new HashMap<>(data));

            }
            AppPrefs.getInstance().putBoolean("pref_boolean_record", false);
        } else {
            // The caller name comes from the payload's "name" entry, which is null if absent, and
            // showIncomingNotification reads it when Sinch reports the call.
            callerName = (String) data.get("name");
            if (sinchClient != null && SinchPush.isSinchPushPayload(data)) {
                sinchClient.relayRemotePushNotification(SinchPush.queryPushNotificationPayload(CallFreeApplication.getInstance(), data));
            }

        }
    }

    public void registerToken(String fcmToken) {
        // Each branch either starts a registration whose result arrives through a listener, or
        // posts 1001 at once. The Sinch branch posts nothing when its preconditions fail.
        if (User.checkCallServices() == 0) {
            if (fcmToken != null && !TextUtils.isEmpty(accessToken)) {
                try {
                    Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcmToken, this);
                } catch (Exception e) {
                    e.printStackTrace();

                    Bundle bundle = new Bundle();
                    bundle.putString("errorMsg", "voice_register_exception");
                    Analytics.logEventWithBundle("tf_make_call_register_error", bundle);
                    EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1001));
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("errorMsg", "fcm_or_access_tocken_is_null");
                Analytics.logEventWithBundle("tf_make_call_register_error", bundle);
                EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1001));
            }
        } else if (User.checkCallServices() == 1){
            if (fcmToken != null && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userId)) {
                try {
                    // the access token carries "user@domain" for the SIP account
                    String[] tokens = accessToken.split("@");
                    // For example, "12345@host" splits into user "12345" and domain "host". A
                    // token without "@", or with more than one, gives another length, so nothing
                    // registers and no event is posted.
                    if(tokens.length == 2) {
                        sipUser = tokens[0];
                        sipDomain = tokens[1];
                        stateListener = new CallStateListener();
                        CallFreeApplication.getInstance().getSettings().setListener(stateListener);
                        CallFreeApplication.getInstance().getSettings().register(sipUser, sipDomain, fcmToken, userId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Bundle bundle = new Bundle();
                    bundle.putString("errorMsg", "voice_register_exception");
                    EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1001));
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("errorMsg", "fcm_or_access_tocken_is_null");
                EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1001));
            }
        } else {
            // Without a Sinch application key from updateToken, no client is built and no failure event
            // is posted.
            if (fcmToken != null && !TextUtils.isEmpty(accessToken) && sinchAppKey != null) {
                try {
                    // The sender id from the default Firebase app goes into the push
                    // configuration; a null id is replaced with "".
                    String senderId = FirebaseApp.getInstance().getOptions().getGcmSenderId();
                    if (senderId == null) {
                        senderId = "";
                    }
                    // The earlier client is shut down and dropped before the new one is built, so
                    // only one client is held.
                    if (sinchClient != null) {
                        sinchClient.terminateGracefully();
                        sinchClient = null;
                    }
                    sinchClient = com.sinch.android.rtc.Sinch.getSinchClientBuilder()
                            .context(CallFreeApplication.getInstance())
                            .userId(User.getInstance().getUid())
                            .applicationKey(sinchAppKey)
                            .environmentHost("ocra.api.sinch.com")
                            .pushConfiguration(com.sinch.android.rtc.PushConfiguration.fcmPushConfigurationBuilder().
                                    senderID(senderId)
                                    .registrationToken(fcmToken)
                                    .build())
                            .build();

                    sinchClient.addSinchClientListener(new SinchClientCallback());
                    sinchClient.getCallController().addCallControllerListener(new CallControllerHandler());
                    // Start is asynchronous. Its outcome arrives in SinchClientCallback:
                    // registration success posts 1000 and client failure posts 1001.
                    sinchClient.start();

                } catch (Exception e) {
                    // A build or start failure is recorded, sinchClient is cleared, and the
                    // failure state event is posted.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    sinchClient = null;
                    ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1001)));

                }
            }

        }

    }

    /**
     * In Twilio mode the last stored invite is rejected. In SIP mode only an incoming SinchCall
     * can be rejected. In Sinch mode the call is hung up and true is returned even without a call.
     */
    public boolean reject() {
        if (User.checkCallServices() == 0) {
            if(pendingInvite != null) {
                pendingInvite.reject(appContext);
                return true;
            }
        } else if (User.checkCallServices() == 1) {
            if(activeCallObject != null && activeCallObject instanceof SinchCall) {
                ((SinchCall)activeCallObject).reject();
                return true;
            }
        } else {
            if (sinchCall != null) {
                sinchCall.hangup();
            }
            return true;
        }
        return false;
    }

    /**
     * Only the Twilio call receives digits; the other modes ignore them.
     */
    public void sendDigits(String digits) {
        if (activeCall != null) {
            activeCall.sendDigits(digits);
        }
    }

    /**
     * Handles calls that the Sinch client reports after relayRemotePushNotification.
     */
    private class CallControllerHandler implements CallControllerListener {
        @Override
        public void onIncomingCall(CallController callController, com.sinch.android.rtc.calling.Call call) {
            setSinchCall(call);
            // The notice carries the name taken from the last push, or "" if no Sinch push has set
            // it.
            ThreadUtil.runOnUiThread(() -> showIncomingNotification());
            RingtonePlayer.getInstance().play(getContext());
            LogUtils.log("->TwilioManager", "onRinging@368 --> ");
            if (getContext() != null) {
                startCallService();
            }
            // The listener attached here posts 1001 when the call is established and 1002 when it
            // ends.
            call.addCallListener(new IncomingCallListener());
        }

        private void showIncomingNotification() {
            EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1003, getCallerName()));
        }
    }

    private class IncomingCallListener implements CallListener {
        @Override
        public void onCallProgressing(com.sinch.android.rtc.calling.Call call) {
        }

        @Override
        public void onCallEstablished(com.sinch.android.rtc.calling.Call call) {
            setSinchCall(call);
            RingtonePlayer.getInstance().stop();
            // Audio enters call mode only once the call is established, after the ringtone has
            // stopped.
            configureAudio(true);
            incomingCall = false;
            ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1001)));
        }

        @Override
        public void onCallEnded(com.sinch.android.rtc.calling.Call call) {
            RingtonePlayer.getInstance().stop();
            configureAudio(false);
            // activeCallObject is cleared here, while sinchCall keeps the ended call until another
            // callback replaces it.
            activeCallObject = null;
            ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1002)));
        }

        @Override
        public void onCallRinging(com.sinch.android.rtc.calling.Call call) {
            setSinchCall(call);
            CallListener.super.onCallRinging(call);
        }

        @Override
        public void onCallAnswered(com.sinch.android.rtc.calling.Call call) {
            setSinchCall(call);
            CallListener.super.onCallAnswered(call);
        }
    }

    /**
     * Attached by makeCall to each outgoing Sinch call.
     */
    private class OutgoingCallListener implements CallListener {
        @Override
        public void onCallEnded(com.sinch.android.rtc.calling.Call call) {
            setSinchCall(call);
            RingtonePlayer.getInstance().stop();
            configureAudio(false);
            // Unlike the incoming listener, this one leaves activeCallObject unchanged.
            ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1002)));
        }

        @Override
        public void onCallProgressing(com.sinch.android.rtc.calling.Call call) {

        }

        @Override
        public void onCallEstablished(com.sinch.android.rtc.calling.Call call) {
            setSinchCall(call);
            RingtonePlayer.getInstance().stop();
            configureAudio(true);
            incomingCall = false;
            ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_dial_state_changed", ValueBox.of(1001)));
        }

        @Override
        public void onCallRinging(com.sinch.android.rtc.calling.Call call) {
            setSinchCall(call);
            CallListener.super.onCallRinging(call);
        }

        @Override
        public void onCallAnswered(com.sinch.android.rtc.calling.Call call) {
            setSinchCall(call);
            CallListener.super.onCallAnswered(call);
        }

    }

    /**
     * Turns Sinch client events into registration-channel codes, and supplies the credential when
     * the client asks for it.
     */
    private class SinchClientCallback implements SinchClientListener {

        @Override
        public void onClientFailed(
                SinchClient client,
                com.sinch.android.rtc.SinchError error) {
            // Client failure posts 1001, the same code that a registration error posts in the
            // other modes.
            RingtonePlayer.getInstance().stop();
            ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1001)));
        }

        @Override
        public void onClientStarted(SinchClient client) {

        }

        @Override
        public void onLogMessage(int level, String area, String message) {
            SinchClientListener.super.onLogMessage(level, area, message);
        }

        @Override
        public void onLogMessage(int level, String area, String message, Throwable throwable) {
            SinchClientListener.super.onLogMessage(level, area, message, throwable);
        }

        @Override
        public void onCredentialsRequired(ClientRegistration clientRegistration) {
            // The access token passed to updateToken is the credential given to the Sinch client.
            clientRegistration.register(accessToken);
        }

        @Override
        public void onUserRegistered() {
            // Successful Sinch user registration posts 1000 through the UI thread.
            ThreadUtil.runOnUiThread(() -> EventMessenger.post("messenger_twilio_state_changed", ValueBox.of(1000)));
        }

        @Override
        public void onUserRegistrationFailed(com.sinch.android.rtc.SinchError error) {

        }

        @Override
        public void onPushTokenRegistered() {

        }

        @Override
        public void onPushTokenRegistrationFailed(com.sinch.android.rtc.SinchError error) {

        }

        @Override
        public void onPushTokenUnregistered() {

        }

        @Override
        public void onPushTokenUnregistrationFailed(com.sinch.android.rtc.SinchError error) {

        }
    }

    /**
     * sipUser and sipDomain are filled by registerToken from the split access token, and
     * onPushReceived uses them to log in.
     */
    private String sipUser = null;
    private String sipDomain = null;
    /**
     * Set by updateToken. When it is null, registerToken builds no Sinch client.
     */
    private String sinchAppKey = null;
    /**
     * Starts as "" and is replaced by the "name" entry of each Sinch-mode push.
     */
    private String callerName = "";

    /**
     * Read by CallControllerHandler when it announces an incoming Sinch call.
     */
    public String getCallerName() {
        return callerName;
    }
}
