/*
 * Keeps a long-running service that follows calls reported by TwilioManager events on the EventBus
 * and drives the call screens, notifications, ringtone and call log around them. Event callbacks
 * run on the main thread, update the shared callInfo and callState fields, and pass work as
 * Message codes to CallStateHandler, which runs on a private HandlerThread. onStartCommand turns
 * intents into logout, hang-up, answer, reject and login steps, while LoginRefreshHandler re-sends
 * the login intent every 12 hours. A PhoneStateListener watches the device's own call state to
 * decide when to launch recommendation screens.
 */
package com.prinono.callfree.service;

import android.app.Notification;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import lib.common.util.AppInstallChecker;
import lib.common.util.TimeFormatter;

import com.common.firebase.database.CommonUser;
import com.common.twilio.CallStateChangedEvent;
import com.common.twilio.RegisterStateEvent;
import com.common.twilio.TokenRefreshEvent;
import com.common.twilio.TwilioManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.dao.CallLogDao;
import com.prinono.callfree.external.widget.callfloatingwindow.FloatingWindowManager;
import com.prinono.callfree.utils.AccountLogger;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.IntentLauncher;
import com.prinono.callfree.utils.PermissionUtils;
import com.prinono.callfree.utils.PhoneFormatter;
import com.prinono.callfree.modules.calling.CallIdEvent;
import com.prinono.callfree.modules.calling.CallingActivity;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.event.ChangeEndCallingEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.msg.popup.PopupService;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.msg.transaction.RingtonePlayer;
import com.prinono.callfree.modules.recommend.RecommendActivity;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallManagerService extends Service {
	private static final String TAG = "CallManagerService";

	/**
	 * Set only by register-state events and clearTwilioToken: true after a result of 200, false on
	 * any other result. answerCall, hangUp and rejectCall do nothing and return false while it is
	 * false.
	 */
	volatile boolean registered = false;
	/**
	 * Starts at 1003, the value onCallEnded sets, so an end event before any incoming or connected
	 * call posts nothing. onIncomingCall sets 1001 and onCallConnected sets 1002.
	 */
	volatile int callState = 1003;

	/**
	 * 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000, which fits in an int before it
	 * is widened to long.
	 */
	private static final long LOGIN_DELAY_TIME = 12 * 60 * 60 * 1000;

	volatile CallStateHandler callStateHandler;
	TwilioManager twilioManager;
	/**
	 * Created only by onIncomingCall and replaced on each new incoming call. It stays set after
	 * the call ends, so later handler messages still read the last call's numbers and times.
	 */
	CallLogInfo callInfo;
	private volatile LoginRefreshHandler loginHandler;
	private RingtonePlayer ringtonePlayer;
	private volatile Looper serviceLooper;

	private TelephonyManager telephonyManager = null;
	private CallStateListener phoneStateListener = new CallStateListener();

	/**
	 * True until the first onStartCommand, so onCreate starts the foreground notification and the
	 * first start command skips it. Each later start command starts it again.
	 */
	private volatile boolean needsForeground = true;

	/**
	 * Binder returned to every bound client; CallServiceBinder is given this service.
	 */
	private final ICallService.Stub binder = new CallServiceBinder(this);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Posts a CallIdEvent only when the stored current call id is positive; an id of zero or below
	 * posts nothing.
	 */
	public static void postCurrentCallEvent(final Context context) {
		long lastId = CallLogDao.getCurrentCallId(context);
		if (lastId > 0) {
			CallIdEvent event = new CallIdEvent(lastId);
			EventBus.getDefault().post(event);
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCallStateChangedEvent(CallStateChangedEvent event) {

		final int state = event.getState();
		Log.d(TAG, "onCallStateChangedEvent() state : " + state + " from "
				+ event.getFrom());
		// State 1001 only asks the handler to broadcast the connecting action; it neither creates
		// callInfo nor changes callState. States 1003 and 1005 both go through onCallEnded.
		if (state == 1001) {
			callStateHandler.sendEmptyMessage(1);
		}
		else if (state == 1002) {
			onCallConnected();
		}
		else if (state == 1003) {
			onCallEnded();
		}
		else if (state == 1004) {
			onIncomingCall(event.getFrom());
		}
		else if (state == 1005) {
			onCallEnded();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (needsForeground)
			startForegroundNotification();

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Registers CallStateListener for the device's own telephony call states, which are
		// separate from the calls reported on the EventBus.
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
		// One background thread serves both handlers, so call-state and login-refresh messages are
		// processed in queue order on it, off the main thread.
		HandlerThread thread = new HandlerThread("IntentService[" + CallManagerService.class.getSimpleName() + "]");

		thread.start();
		serviceLooper = thread.getLooper();
		callStateHandler = new CallStateHandler(serviceLooper);
		loginHandler = new LoginRefreshHandler(serviceLooper);
		EventBus.getDefault().register(this);

		ringtonePlayer = new RingtonePlayer("CallManagerService");
		twilioManager = TwilioManager.getInstance();
		// Without a signed-in user the service stops itself at once. Otherwise it logs the login,
		// clears the stored ready flag and current number, and schedules the first login refresh
		// 12 hours later.
		if (!TextUtils.isEmpty(CommonUser.getCurrentUser().getUid())){
			AccountLogger.logLogin();
			resetCallState();
			loginHandler.sendEmptyMessageDelayed(1006, LOGIN_DELAY_TIME);
		} else {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		telephonyManager = null;
		EventBus.getDefault().unregister(this);
		// Pending messages, including the once-a-second 101 ticker, are removed before the looper
		// quits, so no queued call work runs after teardown.
		callStateHandler.removeCallbacksAndMessages(null);
		loginHandler.removeCallbacksAndMessages(null);
		resetCallState();
		stopRingtone();
		// Clearing the token also sets registered to false.
		clearTwilioToken();
		serviceLooper.quit();
		try {
			stopForeground(true);
		} catch (Throwable ignore) {
		}
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRegisterStateChangedEvent(RegisterStateEvent event) {
		final int state = event.getState();
		Log.d(TAG, "Register state result : " + state);
		// The stored pref_call_reg_ready flag mirrors registered, and commit writes it
		// synchronously before the callback returns.
		if (state == 200) {
			registered = true;
			AppPreferences.getInstance().getPrefs().edit()
					.putBoolean("pref_call_reg_ready", true)
					.commit();
		} else {
			registered = false;
			AppPreferences.getInstance().getPrefs().edit()
					.putBoolean("pref_call_reg_ready", false)
					.commit();
			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!needsForeground)
			startForegroundNotification();
		needsForeground = false;
		if (intent != null) {
			final String action = intent.getAction();
			// Logout starts popup action 22 and stops the service, returning START_NOT_STICKY so
			// the system does not restart it. Every other path returns START_STICKY.
			if ("com.prinono.callfree.LOGOUT".equals(action)) {
				Intent intentLogout = PopupService.createActionIntent(
						getApplicationContext(), 22, 11);
				if (intentLogout != null) {
					IntentLauncher.startSafely(getBaseContext(), intentLogout, "CallManagerService - 202");
				}

				stopSelf();
                return START_NOT_STICKY;
			} else if ("com.prinono.callfree.ACTION_HANG_UP".equals(action)) {
				hangUp();
			} else if ("com.prinono.callfree.ACTION_ANSWER".equals(action)) {
				// Without the call permission the call is not answered here. If a call is known,
				// the answer screen opens with the request_dial_perm extra set to true.
				if (PermissionUtils.hasPermission(this, UIConstant.CALL_PERMISSION)) {
					answerCall();
				} else {
					if (callInfo != null) {
						Intent anwserIntent = createAnswerIntent(callInfo.fromNumber);
						anwserIntent.putExtra("request_dial_perm", true);
						startActivity(anwserIntent);
					}
				}
			} else if ("com.prinono.callfree.REJECT_CALL".equals(action)) {
				rejectCall();
			} else if ("com.prinono.callfree.LOGIN".equals(action)) {
				AccountLogger.logLogin();
				// A login while already registered only logs it; the stored call state is reset
				// only when not registered.
				if (!registered) {
					resetCallState();
				}
			}
		}
		return START_STICKY;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTokenRefreshEvent(TokenRefreshEvent event) {
		Log.d(TAG, "token refresh result : " + event.getResult());
		// Only a result of 200 with a TwilioManager present calls FirebaseInstanceId.getToken, and
		// its return value is discarded.
		if (event.getResult() == 200 && twilioManager != null) {
			FirebaseInstanceId.getInstance().getToken();
		}
	}

	final boolean answerCall() {
		if (registered) {
			// A successful answer posts handler code 1002, which only stops the ringtone. The
			// connected handling is done by onCallConnected when event state 1002 arrives.
			final boolean accept = twilioManager.answerCall();
			if (accept) {
				callStateHandler.sendEmptyMessage(1002);
			}
			return accept;
		}
		return false;
	}

	final boolean hangUp() {
		if (registered) {
			boolean hangupCall = twilioManager.hangupCall();
			// onCallEnded runs even if TwilioManager reports failure. Its callState check keeps a
			// later end event from posting a second disconnect message.
			onCallEnded();
			return hangupCall;
		}
		return false;
	}

	final UUID newCallId() {
		return UUID.randomUUID();
	}

	final boolean rejectCall() {
		if (registered) {
			final boolean rejectCall = twilioManager.rejectCall();
			onCallEnded();
			return rejectCall;
		}
		return false;
	}
	
	class CallStateListener extends PhoneStateListener {
		/**
		 * Holds the previous device state. Each callback compares against it and overwrites it at
		 * the end, so only transitions into IDLE can launch recommendations.
		 */
		private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
		private long ringStartTime;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// RINGING straight to IDLE means the ring stopped without the device going
					// off-hook. Each counter allows at most two launches: a short ring (under 4000
					// ms, e.g. idle 3000 ms after ringing began) with count 0 stores 1 and
					// launches callerid2, count 1 stores 2 and launches again, and count 2
					// launches nothing.
					if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
						SharedPreferences preferences = AppPreferences.getInstance()
								.getSharedPreferences();
						
						SharedPreferences.Editor editor = preferences.edit();
						boolean shortRing = (System.currentTimeMillis() - ringStartTime) < 4000;
						if (shortRing) {
							int count = preferences.getInt("pref_short_ring_recommend_callid_count", 0);
							if (count <= 1) {
								editor.putInt("pref_short_ring_recommend_callid_count", ++count)
										.commit();
								RecommendActivity.launch(CallManagerService.this, "callerid2");
							}
						}
						else {
					    	int count = preferences.getInt("pref_long_ring_recommend_callid_count", 0);
					    	if (count <= 1) {
					    		editor.putInt("pref_long_ring_recommend_callid_count", ++count).commit();
					    		RecommendActivity.launch(CallManagerService.this, "callerid3");
					    	}
						}
					}
					else if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
						// from offhook to idle: a call just ended
						SharedPreferences preferences = AppPreferences.getInstance().getSharedPreferences();
						SharedPreferences.Editor editor = preferences.edit();
				    	int count = preferences.getInt("pref_no_answer_recommend_count", 0);
				    	
						// Install age gates repeat launches. Count 0 passes at any age, count 1
						// needs at least 2 days (172,800,000 ms) and count 2 at least 4 days
						// (345,600,000 ms); count 3 or more never passes. For example, an app
						// installed 3 days ago passes with count 1 but not with count 2.
						long diffTime = System.currentTimeMillis() - AppUtils.getInstallTime(getApplicationContext());
						if (((0 == count) || (diffTime >= 2 * 24 * 3600 * 1000 && 1 == count) ||
								diffTime >= 4 * 24 * 3600 * 1000 && 2 == count)){
				    		editor.putInt("pref_no_answer_recommend_count", ++count);
			    			// The first checked package, when it is neither installed nor recorded
			    			// as installed, takes priority over the second, so at most one
			    			// recommendation launches per call.
			    			if (!AppInstallChecker.isInstalled(getApplicationContext(), "call.recorder.automatic.acr")) {
			    				if (!preferences.getBoolean("pref_installed_acr", false))
			    					RecommendActivity.launch(CallManagerService.this, "acr");
			    				else if (!AppInstallChecker.isInstalled(getApplicationContext(), "caller.id.phone.number.block") &&
			    						!preferences.getBoolean("pref_installed_callid", false))
			    					RecommendActivity.launch(CallManagerService.this, "callerid1");
			    			}
			    			else if (!AppInstallChecker.isInstalled(getApplicationContext(), "caller.id.phone.number.block") &&
			    					!preferences.getBoolean("pref_installed_callid", false)) {
			    				RecommendActivity.launch(CallManagerService.this, "callerid1");
			    			}
			    			
							// Installed packages are recorded in preferences, so later calls skip
							// them even if the package is removed later. The counter increment and
							// these flags are written by the single commit below.
							if (AppInstallChecker.isInstalled(getApplicationContext(), "call.recorder.automatic.acr"))
								editor.putBoolean("pref_installed_acr", true);
							if (AppInstallChecker.isInstalled(getApplicationContext(), "caller.id.phone.number.block")) {
			    				editor.putBoolean("pref_installed_callid", true);
							}
			    			editor.commit();
				    	}
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// The ring start time feeds the short-ring check when the state returns to
					// IDLE.
					ringStartTime = System.currentTimeMillis();
					break;
			}
			lastCallState = state;
		}
	}

	private void onCallConnected() {
		if (callInfo != null) {
			long currentTime = System.currentTimeMillis();
			callInfo.connectTime = currentTime; // update connected
			String from = null;
			// Incoming calls (type 1) use the caller's fromNumber; any other type uses toNumber.
			if (callInfo.callType == 1) {
				from = callInfo.fromNumber;
			} else {
				from = callInfo.toNumber;
			}
			
			Message msg = new Message();
			msg.what = 2;
			Bundle bundle = new Bundle();
			bundle.putString("from", from);
			bundle.putLong("connect", currentTime);
			msg.setData(bundle);
			// callState is set before the message is sent, so a following end event sees a live
			// call.
			callState = 1002;
			callStateHandler.sendMessage(msg);
		}
	}

	private void onCallEnded() {
		// Runs at most once per call. An incoming call sets callState to 1001 whether or not the
		// ringtone played.
		if (callInfo != null && callState != 1003) {
			// Message 3 carries connectTime, which stays 0 for a call that never connected. The
			// handler uses that to choose between the post-call popup and missed-call handling.
			long currentTime = System.currentTimeMillis();
			callInfo.endTime = currentTime; // update end time
			String from;
			if (callInfo.callType == 1) {
				from = callInfo.fromNumber;
			} else {
				from = callInfo.toNumber;
			}
			Message msg = new Message();
			msg.what = 3;
			Bundle bundle = new Bundle();
			bundle.putString("from", from);
			bundle.putLong("connect", callInfo.connectTime);
			bundle.putLong("end", currentTime);
			bundle.putInt("type", callInfo.callType);
			msg.setData(bundle);
			callState = 1003;
			callStateHandler.sendMessage(msg);
		}
	}
	
	private void showPostCallPopup() {
		// The duration is written to the current call row before popup action 21 is started.
		recordCallDuration();
		Intent intentCallSummary = PopupService.createActionIntent(
				getApplicationContext(), 21, 11);
		if (intentCallSummary != null) {
			IntentLauncher.startSafely(getBaseContext(), intentCallSummary, "CallManagerService - 621");
		}
	}
	
	private void recordCallDuration() {
		long duration = 0;
		long connectTime = callInfo.connectTime;
		long endCallTime = callInfo.endTime;
		if (connectTime > 0) {
			// Whole seconds, truncated: a connect at 10,000 ms and an end at 75,500 ms give 65. A
			// call that never connected keeps 0.
			duration = (endCallTime - connectTime) / 1000;
		}

		long callId = CallLogDao.getCurrentCallId(getBaseContext());
		CallLogDao.updateDuration(getApplicationContext(), String.valueOf(duration), callId);
	}

	private void clearTwilioToken() {
		if (twilioManager != null) {
			twilioManager.clearAccessToken();
			registered = false;
		}
	}

	private void playRingtone() {
		String ringtoneStr = AppPreferences.getInstance()
				.getSharedPreferences().getString(
						"pref_key_call_ringtone",

						String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(this,
								1)));
		if (ringtonePlayer != null) {
			// An empty ringtone preference or silent mode stops any playing ringtone instead of
			// starting one. Otherwise the current sound is stopped first so two never overlap.
			if (TextUtils.isEmpty(ringtoneStr) || AppUtils.isSilentMode(getApplicationContext())) {
				stopRingtone();
			}
			else {
				ringtonePlayer.stop();
				ringtonePlayer.play(this, Uri.parse(ringtoneStr), true,
						AudioManager.STREAM_RING, 0.25f);
			}
		}
	}

	private static final int CALL_SERVICE_NOTIFICATION_ID = 100001;

	private void startForegroundNotification() {
		// Below API 26 the service is not put in the foreground at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Notification notification = AppUtils.createNotification(this, "call_manager_service");
			startForeground(CALL_SERVICE_NOTIFICATION_ID, notification);
		}
	}

	private void stopRingtone() {
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
		}
	}

	private void writeCallLog(String aFrom, long aConnectTime, long currentTime, int aCallType) {
		try {
			if (TextUtils.isEmpty(aFrom) == false) {
				long duration = 0;
				// Duration counts only when the call connected and ended after connecting, e.g.
				// connect 5,000 and end 20,000 give 15 seconds; otherwise 0 is logged. The DATE
				// column gets the time of writing, not the connect time.
				if (currentTime > aConnectTime && aConnectTime > 0) {
					duration = (currentTime - aConnectTime) / 1000;
				}
				// Add the call to the system call log
				ContentValues contentValues = new ContentValues();
				contentValues.put(CallLog.Calls.NUMBER, aFrom);

				long dateTime = System.currentTimeMillis();
				contentValues.put(CallLog.Calls.DATE, Long.valueOf(dateTime));

				contentValues.put(CallLog.Calls.DURATION, Long.valueOf(duration));

				contentValues.put(CallLog.Calls.TYPE, Integer.valueOf(aCallType));

				getContentResolver().insert(CallLog.Calls.CONTENT_URI, contentValues);

			}
		} catch (Exception e) {
			// Any failure, such as a missing call-log permission, is printed and swallowed, so the
			// disconnect handling continues.
			e.printStackTrace();
		}
	}

	private void onIncomingCall(final String from) {
		callInfo = new CallLogInfo(newCallId(), 1);
		callInfo.fromNumber = from;
		callInfo.preTime = System.currentTimeMillis();
		// The ringtone plays only while the device's own phone line is idle. During a cellular
		// call the incoming call is still handled, but silently.
		boolean playRing = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;

		if (playRing) {
			playRingtone();
		}
		callState = 1001;

		// Call id, number and time are stored on callInfo before posting. Handler case 4 then does
		// the database, notification and screen work on the background thread.
		callStateHandler.obtainMessage(4, from).sendToTarget();
	}

	private void setSpeaker(boolean enabled) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(enabled);
	}
	
	/**
	 * Runs on the service's HandlerThread. Every case that sets intent ends with that action being
	 * broadcast. Codes 0 and 5, and unknown codes, do nothing.
	 */
	final class CallStateHandler extends Handler {
		public CallStateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Intent intent = null;
			switch (msg.what) {
			case 0:
				break;
			case 1:// calling
				intent = new Intent();
				intent.setAction("com.prinono.callfree.STATE_CONNECTING");
				break;
			case 2: {// connected
				intent = new Intent();
				intent.setAction("com.prinono.callfree.STATE_CONNECTED");
				Bundle bundle = msg.getData();
				if (bundle != null) {
					long connectTime = bundle.getLong("connect", 0);
					String from = bundle.getString("from");
					if (connectTime != 0 && from != null) {
						AppPreferences appPreferences = AppPreferences.getInstance();
						boolean hasCallSucess = appPreferences.getBoolean("pref_put_tracker_call_sms", false);
						boolean hasRevissRate = appPreferences.getBoolean("pref_call_or_sms_sucess", false);
						// The success flag is set once, and only if neither preference is already
						// true.
						if (!hasCallSucess && !hasRevissRate) {
							appPreferences.putBoolean("pref_call_or_sms_sucess", true);
						}

						CallLogDao.updateConnectTime(getApplicationContext(), String.valueOf(connectTime),
								CallLogDao.getCurrentCallId(getBaseContext()));

						MessagingNotification.showOngoingCallNotification(getBaseContext(), from, connectTime,
								CallManagerService.this);
						// Starts the once-a-second ongoing-call refresh handled by case 101.
						callStateHandler.sendEmptyMessage(101);
					}
				}
				Intent intentCalling = PopupService
						.createActionIntent(getApplicationContext(), 20, 11);
				if (intentCalling != null) {
					IntentLauncher.startSafely(getBaseContext(), intentCalling, "CallManagerService - 526");
				}
				break;
			}
			case 3: {// disconnect
				EventBus.getDefault().post(new ChangeEndCallingEvent());
				FloatingWindowManager.hide(getApplicationContext());
				intent = new Intent();
				intent.setAction("com.prinono.callfree.STATE_END_CALL");
				stopRingtone();
				setSpeaker(false);
				Bundle data = msg.getData();
				if (data != null) {
					long endTime = data.getLong("end", 0);
					long connectedTime = data.getLong("connect", 0);
					int callType = data.getInt("type", 0);
					String numberTo = data.getString("from");
					// A connected call shows the post-call popup. An unconnected incoming call
					// (type 1) is marked with status 3 and gets a missed-call notification. An
					// unconnected call of type 0 still gets the popup, and other types get
					// neither.
					if (connectedTime > 0) {
						showPostCallPopup();
					} else {
						if (callType == 1) {
							CallLogDao.updateStatus(getApplicationContext(),
									String.valueOf(3),
									CallLogDao.getCurrentCallId(getBaseContext()));
							MessagingNotification.showMissedCallNotification(getApplicationContext(), numberTo, endTime);
						} else {
							if (connectedTime == 0 && callType == 0) {
								showPostCallPopup();
							}
						}
					}
					
					// The system call log is written for every call with a number, after the popup
					// or missed-call step.
					writeCallLog(numberTo, connectedTime, endTime, callType);
					
					// remove messages still in queue
					callStateHandler.removeMessages(101);
					// Clearing all messages stops the 101 ticker and drops any other queued state
					// work for this call.
					callStateHandler.removeCallbacksAndMessages(null);
				}

				// The current-number preference is cleared and foreground status is dropped even
				// when no bundle came with the message.
				AppPreferences appPreferences = AppPreferences.getInstance();
				appPreferences.getPrefs().edit().putString("pref_current_calling_number", "").commit();
				stopForeground(true);
				break;
			}
			case 4: { // incoming call
				String fromNumber = (String) msg.obj;
				if (TextUtils.isEmpty(fromNumber) == false) {
					CallLogDao.insertCall(getApplicationContext(), fromNumber, "", "1");
					AppPreferences appPreferences = AppPreferences.getInstance();
					appPreferences.getPrefs().edit().putString("pref_current_calling_number", fromNumber)
							.commit();
					MessagingNotification.showIncomingCallNotification(getBaseContext(), fromNumber, CallManagerService.this);
					// The two intents start MainActivity first and then the answer screen on top
					// of it, in one call.
					Intent[] intents = new Intent[2];
					Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intents[0] = mainIntent;
					intents[1] = createAnswerIntent(fromNumber);
					startActivities(intents);
				}
				break;
			}
			case 1000: {
				Bundle dataBundle = msg.getData();
				String from = dataBundle.getString("from", "");
				String to = dataBundle.getString("to", "");
				// Nothing is stored or shown when the to number is empty.
				if (!TextUtils.isEmpty(to)) {
					AppPreferences appPreferences = AppPreferences.getInstance();
					appPreferences.getPrefs().edit().putString("pref_current_calling_number", to).commit();
					CallLogDao.insertCall(getApplicationContext(), to, from, "2");
					MessagingNotification.showOutgoingCallNotification(getBaseContext(), to, CallManagerService.this);
				}
			}
				break;
			case 101: {
				if (callInfo != null) {
					String fromNumber2;
					if (callInfo.callType == 1) {
						fromNumber2 = callInfo.fromNumber;
					} else {
						fromNumber2 = callInfo.toNumber;
					}

					if (!TextUtils.isEmpty(fromNumber2)) {
						long timeConnected = callInfo.connectTime;
						MessagingNotification.showOngoingCallNotification(getBaseContext(), fromNumber2, timeConnected,
								CallManagerService.this);
						
						// Reposts itself every 1000 ms until case 3 or onDestroy clears the queue.
						// The floating window shows the elapsed time, e.g. 65,000 ms after
						// connect, formatted by TimeFormatter.
						callStateHandler.sendEmptyMessageDelayed(
								101, 1000);
						if (FloatingWindowManager.isShowing()) {
							long updateTime = System.currentTimeMillis() - timeConnected;
						    FloatingWindowManager.updateTime(TimeFormatter.format(updateTime));
						}
					}
				}
				break;
			}
			case 5:
				break;
			case 1002:
				stopRingtone();
				break;
			default:
				break;
			}
			if (intent != null) {
				sendBroadcast(intent);
			}
		}
	}

	private final class LoginRefreshHandler extends Handler {

		public LoginRefreshHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Clears its own queue before rescheduling, so only one refresh is pending. It then
			// restarts this service with the login action, which onStartCommand handles, and the
			// cycle repeats every 12 hours.
			if (msg.what == 1006) {
				try {
					loginHandler.removeCallbacksAndMessages(null);
					loginHandler.sendEmptyMessageDelayed(
							1006, LOGIN_DELAY_TIME);
					Intent intent = new Intent(CallManagerService.this,
							CallManagerService.class);
					intent.setAction("com.prinono.callfree.LOGIN");
							
					IntentLauncher.startSafely(getBaseContext(), intent, "CallManagerService - 428");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void resetCallState() {
		// Called from onCreate, from a login while unregistered, and from onDestroy. It drops
		// foreground status and clears the ready flag and the current calling number in one
		// commit.
		stopForeground(true);
		SharedPreferences.Editor editor = AppPreferences.getInstance().getPrefs().edit();
		editor.putBoolean("pref_call_reg_ready", false);
		editor.putString("pref_current_calling_number", "");
		editor.commit();
	}

	/**
	 * Details of the current call, with a unique id per call.
	 */
	protected class CallLogInfo {
		String id;
		String fromNumber;
		String toNumber;
		/**
		 * 1 is set by onIncomingCall. It selects fromNumber over toNumber wherever the shown
		 * number is chosen, and marks an unconnected call as missed in handler case 3.
		 */
		int callType;
		long preTime;
		/**
		 * Stays 0 until onCallConnected runs, so 0 later means the call never connected.
		 */
		long connectTime;
		long endTime;

		CallLogInfo(UUID aCallId, int aCallType) {
			id = aCallId.toString();
			callType = aCallType;
		}

		@Override
		public String toString() {
			return "CallLogInfo{" + "id='" + id + '\'' + ", from='" + fromNumber
					+ '\'' + ", to='" + toNumber + '\'' + ", callType=" + callType
					+ ", preTime=" + preTime + ", connTime="
					+ connectTime + ", endTime=" + endTime + '}';
		}
	}


	private Intent createAnswerIntent(String aIncomingPhone) {
		final Intent answerCall = new Intent();
		answerCall.setClass(CallFreeApplication.getInstance().getBaseContext(),
				CallingActivity.class);
		answerCall.setAction("com.prinono.callfree.ANWSER_CALL");
		// The number is normalized and then formatted before going into the number extra. NEW_TASK
		// is set because the activity is started from a service context.
		String showString = PhoneFormatter.format(PhoneFormatter.normalize(aIncomingPhone));
		answerCall.putExtra("number", showString);
		answerCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return answerCall;
	}

}
