/*
 * Wraps the Twilio Voice SDK for one app-wide session. refreshAccessToken fetches a token and a
 * credential from the token service, then registers the FCM token for incoming invites. Outgoing
 * calls start in makeOutgoingCall. Incoming ones arrive through processFcmMessage and end in
 * answerCall or rejectCall. The SDK callbacks on this object update the active call, audio mode
 * and focus, and they post CallStateChangedEvent, TokenRefreshEvent and RegisterStateEvent on
 * EventBus. setApplicationContext must run before getInstance, and the token, uid and call fields
 * are shared by all of these paths.
 */
package com.common.twilio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.cipher.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.prinono.callfree.modules.calling.CallNotifier;
import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.modules.event.GetCredentialSuccessEvent;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.LogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.MessageListener;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import java.util.HashMap;
import java.util.Map;

import base.core.net.http.client.AnalyticsManager;
import base.core.stats.EventLogger;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TwilioManager implements Call.Listener, RegistrationListener {
    private static final String TAG = "TwilioManager";
    private static final boolean DBG = false;

    private static TwilioManager sInstance = null;
    private static Context sContext = null;
    private String mAccessToken = null;
    private String mCredential = null;
    private String mUid = null;
    private CallInvite mActiveCallInvite;
    private Call mActiveCall;
    /**
     * Twelve hours in milliseconds: 12*60*60*1000 = 43,200,000.
     */
    public static final long TOKEN_VALID_DURATION_MILLIS = 12*60*60*1000L;
    /**
     * Retry counter for token requests. Both response handlers compare it with 3, and it is set
     * from outside through setRequestCount.
     */
    private int mRequestCount;
    private AudioManager mAudioManager;
    /**
     * Audio mode saved when a call connects, so it can be restored on disconnect. It holds
     * MODE_INVALID until the first connect.
     */
    private int mSavedAudioMode = AudioManager.MODE_INVALID;

    /**
     * Set when an invite is accepted, so a later cancel for that invite is not reported.
     */
    private boolean isAnswerCall = false;
    private static final String TOKEN_SERVICE_URL = ApiConstants.TOKEN_SERVICE_URL;

    /**
     * Reached only through getInstance, which checks sContext first; this constructor dereferences
     * it.
     */
    private TwilioManager() {
        mAudioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Creates the single instance lazily under the class lock. Until setApplicationContext has
     * supplied a context, it returns null and creates nothing.
     */
    public static synchronized TwilioManager getInstance() {
        if (sContext == null) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new TwilioManager();
        }
        return sInstance;
    }

    public static void setApplicationContext(Context context) {
        sContext = context;
    }

    /**
     * Called with true from onConnected, which saves the current mode and takes focus, and with
     * false from onDisconnected, which restores the saved mode and drops focus.
     */
    private void setAudioFocus(boolean setFocus) {
        if (mAudioManager == null) {
            return;
        }
        if (setFocus) {
            mSavedAudioMode = mAudioManager.getMode();
            // Request transient audio focus on the voice call stream.
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // Switch to in-communication mode for the call.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            // Restore previous audio mode.
            mAudioManager.setMode(mSavedAudioMode);
            // Abandon audio focus.
            mAudioManager.abandonAudioFocus(null);
        }
    }

    /*
     * Register the FCM token with Twilio to receive incoming call invites.
     */
    public void registerForCallInvites(String fcmToken) {
        // Needs both a non-null FCM token and a non-empty access token. Without them, or if
        // Voice.register throws, the failure is logged and RegisterStateEvent(-1) is posted.
        // Otherwise the result arrives later in onRegistered or onError.
        if (fcmToken != null && !TextUtils.isEmpty(mAccessToken)) {
            try {
                Log.i(TAG, "Registering with FCM");
                Voice.register(mAccessToken, Voice.RegistrationChannel.FCM, fcmToken, this);
            } catch (Exception e) {
                e.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putString("errorMsg", "voice_register_exception");
                EventLogger.logEvent(sContext, "tf_make_call_register_error", bundle);
                EventBus.getDefault().post(new RegisterStateEvent(-1));
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("errorMsg", "fcm_or_access_tocken_is_null");
            EventLogger.logEvent(sContext, "tf_make_call_register_error", bundle);
            EventBus.getDefault().post(new RegisterStateEvent(-1));
        }
    }

    /**
     * The uid is stored at once so makeOutgoingCall can use it, and it is cleared again on any
     * failure. The parameters are final so the retry runnables can repeat the same request.
     */
    public void refreshAccessToken(final String uid, final String area, final String num, final String type) {
        if (sContext == null) {
            return;
        }
        mUid = uid;
        AnalyticsManager manager = AnalyticsManager.getInstance();
        RequestParams params = new RequestParams();
        String requestArea = area;
        // For type device the area is sent empty and also left out of the signature. For example,
        // num 123 with type device signs "123" + "device" + the version name + the cipher key.
        if ("device".equals(type)) {
            requestArea = "";
        }
        params.put("area", requestArea);
        params.put("num", num);
        params.put("type", type);
        // The md5 value covers the sent area, num and type, then the app version name and the
        // CipherUtils key, in that order.
        String sign = AnalyticsManager.sign((requestArea + num + type + AppUtils.getVersionName(sContext) + CipherUtils.getCipherKeyFromJNI()).getBytes());
        params.put("md5", sign);
        // The shared AnalyticsManager is given the uid and a timestamp before the GET is issued.
        manager.init(uid, CommonUser.getTimestampStr());
        manager.get(TOKEN_SERVICE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    final JSONObject content = new JSONObject(new String(response));
                    LogUtils.log(">>> TwilioManager", "onSuccess@137 --> ");
                    // Missing keys become empty strings. A credential alone still posts
                    // GetCredentialSuccessEvent, even when the token is empty.
                    mAccessToken = content.optString("token", "");
                    mCredential = content.optString("credential", "");
                    if (!TextUtils.isEmpty(mCredential)) {
                        EventBus.getDefault().post(new GetCredentialSuccessEvent());
                    }
                    // An empty token counts as failure: the uid is cleared, so makeOutgoingCall
                    // refuses, and TokenRefreshEvent(-1) is posted.
                    if (TextUtils.isEmpty(mAccessToken)) {
                        mUid = "";
                        EventBus.getDefault().post(new TokenRefreshEvent(-1));
                    } else {
                        EventBus.getDefault().post(new TokenRefreshEvent(200));
                    }
                } catch (Exception e) {
                    // Unparseable JSON clears the token, the credential and the uid.
                    mAccessToken = "";
                    mCredential = "";
                    mUid = "";
                    EventBus.getDefault().post(new TokenRefreshEvent(-1));
                }

                // update reg
                String fcmToken = FirebaseInstanceId.getInstance().getToken();
                registerForCallInvites(fcmToken);

                // Retries while no token is held, 2000 ms later, without blocking the callback's
                // thread. The counter starts from the value last given to setRequestCount and is
                // not reset here, so at most three retries run per reset.
                if (mRequestCount < 3 && isTokenValid() == false) {
                    mRequestCount++;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshAccessToken(uid, area, num, type);
                        }
                    }, 2000);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // A failed HTTP request clears all three values, so any token held before it is
                // lost as well.
                mAccessToken = "";
                mCredential = "";
                mUid = "";
                EventBus.getDefault().post(new TokenRefreshEvent(-1));

                // Same delayed retry as in onSuccess. Here isTokenValid is always false because
                // the token was just cleared, so only the counter limits the retries.
                if (mRequestCount < 3 && isTokenValid() == false) {
                    mRequestCount++;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshAccessToken(uid, area, num, type);
                        }
                    }, 2000);
                }
            }

        });
    }

    /**
     * Sets the token and credential to null, while the failure paths use empty strings;
     * isTokenValid and makeOutgoingCall treat the two alike. The uid is kept.
     */
    public void clearAccessToken() {
        mAccessToken = null;
        mCredential = null;
    }

    /**
     * Returns false when the token or uid is missing, or while a call that is not DISCONNECTED is
     * held. On true, CONNECTING is posted before Voice.connect, and the outcome arrives later
     * through onConnected, onConnectFailure or onDisconnected.
     */
    public boolean makeOutgoingCall(String from, String to) {
        if (TextUtils.isEmpty(mAccessToken) || TextUtils.isEmpty(mUid)) {
            Log.e(TAG, "makeOutgoingCall() fail, token or uid is NULL !!");
            EventLogger.logEvent(sContext, "tf_make_call_fail_token_or_uid_null");
            return false;
        }
        if (mActiveCall != null && mActiveCall.getState() != Call.State.DISCONNECTED) {
            Log.e(TAG, "makeOutgoingCall() fail, already in a call !!");
            EventLogger.logEvent(sContext, "make_call_fail_al_in_call");
            return false;
        } else {
            AppPreferences appPrefers = AppPreferences.getInstance();

            // Recording defaults to true. Each incoming invite writes false to this preference, so
            // later outgoing calls read false until it is set again.
            boolean isRecord = appPrefers.getBoolean("pref_boolean_record", true);
            EventLogger.logEvent(sContext, "call_record_" + isRecord);

            // These entries go as custom parameters on the connect request, with record sent as
            // the text "true" or "false".
            Map<String, String> params = new HashMap<>();
            params.put("Uid", mUid);
            params.put("From", from);
            params.put("record", "" + isRecord);
            params.put("version", "1.7.4");
            params.put("To", to);
            EventBus.getDefault().post(new CallStateChangedEvent(CallStateChangedEvent.CALL_STATE_CONNECTING));
            // Connect to voice
            ConnectOptions connectOptions = new ConnectOptions.Builder(mAccessToken)
                    .params(params)
                    .build();
            // The returned Call is stored right away, so hangupCall, setMute and sendDigits can
            // act on it while it connects.
            mActiveCall = Voice.connect(sContext, connectOptions, this);
            EventLogger.logEvent(sContext, "tf_make_call_send_twilio_cmd");
            return true;
        }
    }
    /**
     * Only asks the SDK to disconnect. mActiveCall is cleared and audio restored later, in
     * onDisconnected.
     */
    public boolean hangupCall() {
        if (mActiveCall != null) {
            mActiveCall.disconnect();
            return true;
        }
        return false;
    }

    /**
     * Accepts the last invite delivered by processFcmMessage. isIncoming selects the incoming
     * analytics event in onConnected, and isAnswerCall suppresses the cancel report.
     */
    public boolean answerCall() {
        LogUtils.log("->TwilioManager", "answerCall@300 --> ");
        if (mActiveCallInvite != null) {
            mActiveCall = mActiveCallInvite.accept(sContext, this);
            isAnswerCall = true;
            isIncoming = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks a connection as an accepted invite. onConnected reads it and then resets it.
     */
    private boolean isIncoming = false;

    /**
     * Rejects the held invite. The reference is kept and no event is posted here.
     */
    public boolean rejectCall() {
        if (mActiveCallInvite != null) {
            mActiveCallInvite.reject(sContext);
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no call is held.
     */
    public void setMute(boolean isMute) {
        if (mActiveCall != null) {
            mActiveCall.mute(isMute);
        }
    }


    /**
     * Success callback for the Voice.register call made in registerForCallInvites.
     */
    @Override
    public void onRegistered(String accessToken, String fcmToken) {
        EventBus.getDefault().post(new RegisterStateEvent(200));
    }

    /**
     * On registration failure, any call notification is cancelled, the SDK error code and message
     * are logged, and RegisterStateEvent(-1) is posted.
     */
    @Override
    public void onError(RegistrationException error, String accessToken, String fcmToken) {
        CallNotifier.getInstance().cancel();
        final String message = String.format("Registration Error: %d, %s", error.getErrorCode(), error.getMessage());
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", error.getErrorCode());
        bundle.putString("errorMsg", error.getMessage());
        EventLogger.logEvent(sContext, "tf_make_call_get_register_error", bundle);
        Log.e(TAG, message);
        EventBus.getDefault().post(new RegisterStateEvent(-1));
    }

    /**
     * Subscribers get DISCONNECTED from here too. Audio focus is left alone on this path because
     * it is only taken in onConnected.
     */
    @Override
    public void onConnectFailure(Call call, CallException error) {
        CallNotifier.getInstance().cancel();
        LogUtils.log("->TwilioManager", "onConnectFailure@359 --> ");
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", error.getErrorCode());
        bundle.putString("errorMsg", error.getMessage());
        EventLogger.logEvent(sContext, "tf_make_call_onConnectFailure", bundle);
        EventBus.getDefault().post(new CallStateChangedEvent(CallStateChangedEvent.CALL_STATE_DISCONNECTED));
    }

    @Override
    public void onRinging(Call call) {
        // Shows the ringing notification, which onConnected, onConnectFailure, onDisconnected and
        // onError cancel.
        CallNotifier.getInstance().show(sContext);
        LogUtils.log("->TwilioManager", "onRinging@368 --> ");
        Bundle bundle = new Bundle();
        bundle.putString("Sid", call.getSid());
        bundle.putString("State", call.getState().toString());
        bundle.putString("From", call.getFrom());
        bundle.putString("To", call.getTo());
        EventLogger.logEvent(sContext, "tf_make_call_onRinging", bundle);
    }

    @Override
    public void onConnected(Call call) {
        CallNotifier.getInstance().cancel();
        LogUtils.log("->TwilioManager", "onConnected@375 --> ");
        // Focus is taken here rather than when connecting, so the saved mode is the one in use
        // just before the call connected.
        setAudioFocus(true);
        mActiveCall = call;
        if (mActiveCall != null) {
            // The call SID is written with commit, which saves it synchronously, under
            // pref_key_calling_sid.
            PreferenceManager.getDefaultSharedPreferences(sContext)
                    .edit()
                    .putString("pref_key_calling_sid", mActiveCall.getSid())
                    .commit();
        }
        if (isIncoming) {
            EventLogger.logEvent(sContext, "tf_make_call_onConnected_incoming");
        } else {
            EventLogger.logEvent(sContext, "tf_make_call_onConnected");
        }
        // Reset so the next call counts as outgoing unless answerCall runs again.
        isIncoming = false;
        EventBus.getDefault().post(new CallStateChangedEvent(CallStateChangedEvent.CALL_STATE_CONNECTED));
    }


    /**
     * Reconnecting and reconnected are ignored, and no state event is posted for either.
     */
    @Override
    public void onReconnecting(Call call, CallException callException) {

    }

    @Override
    public void onReconnected(Call call) {

    }

    /**
     * Posts DISCONNECTED whether or not error is set; an error only adds logging. Clearing
     * mActiveCall lets makeOutgoingCall start another call.
     */
    @Override
    public void onDisconnected(Call call, CallException error) {
        CallNotifier.getInstance().cancel();
        setAudioFocus(false);
        mActiveCall = null;
        LogUtils.log("->TwilioManager", "onDisconnected@394 --> ");
        if (error != null) {
            final String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", error.getErrorCode());
            bundle.putString("errorMsg", error.getMessage());
            EventLogger.logEvent(sContext, "make_call_get_disconnect", bundle);
            Log.e(TAG, message);
        }
        EventBus.getDefault().post(new CallStateChangedEvent(CallStateChangedEvent.CALL_STATE_DISCONNECTED));
    }

    /**
     * True for any non-empty token. The token's age is not checked.
     */
    public boolean isTokenValid() {
        return !TextUtils.isEmpty(mAccessToken);
    }
    /**
     * Hands an FCM data payload to the SDK, which calls back with either an invite or a cancel.
     */
    public void processFcmMessage(Map<String, String> data) {
        Voice.handleMessage(sContext, data, new MessageListener() {
            @Override
            public void onCallInvite(CallInvite callInvite) {
                mActiveCallInvite = callInvite;
                // A new invite is not answered yet, so its cancel is reported.
                isAnswerCall = false;
                String From = mActiveCallInvite.getFrom();
                if (mActiveCallInvite != null) {
                    // Each invite turns the recording preference off.
                    AppPreferences.getInstance()
                            .putBoolean("pref_boolean_record", false);
                    // Posts INCOMING_PENDING with the caller. The call is then answered through
                    // answerCall or declined through rejectCall.
                    EventBus.getDefault().post(new CallStateChangedEvent(CallStateChangedEvent.CALL_STATE_INCOMING_PENDING, From));
                }
            }

            @Override
            public void onCancelledCallInvite(
                    CancelledCallInvite cancelledCallInvite,
                    CallException callException) {
                LogUtils.log("->TwilioManager", "onCancelledCallInvite@352 --> ");
                // A cancel that arrives after answerCall is not reported. The flag is reset here and
                // by the next invite, so that invite's cancel is reported.
                if (!isAnswerCall) {
                    String from = cancelledCallInvite.getFrom();
                    EventBus.getDefault().post(new CallStateChangedEvent(CallStateChangedEvent.CALL_STATE_INCOMING_CANCELED, from));

                }
                isAnswerCall = false;
            }
        });
    }

    /**
     * Sets the retry budget read by refreshAccessToken. For example, 0 allows three retries
     * (0→1→2→3), and 1 allows two.
     */
    public void setRequestCount(int requestCount) {
        mRequestCount = requestCount;
    }
    /**
     * Sends DTMF digits on the active call, and is ignored when no call is held.
     */
    public void sendDigits(String digits) {
        if (mActiveCall != null) {
            mActiveCall.sendDigits(digits);
        }
    }

    /**
     * Credential from the last token response. It is empty after a failed refresh, and null after
     * clearAccessToken or before any refresh.
     */
    public String getCredential() {
        return mCredential;
    }


}
