/*
 * Runs a long-lived service that connects the call client from PushDispatcher.getInstance() to the
 * app's screens, notifications and the device call log. Two paths drive answer, reject, hang-up,
 * mute and dial on that client: binder calls and the intent actions in onStartCommand. The
 * EventMessenger observers set up in registerEvents report registration and dial state back into
 * the shared fields registered, currentCall and callState. Each state change goes as a message to
 * ServiceHandler on a private HandlerThread, which writes call log rows, shows notifications,
 * opens the calling screen and broadcasts state intents. A cellular call-state listener shows
 * recommendation screens, and LoginRetryHandler keeps restarting the service with a login action.
 */
package call.free.international.phone.callfree.module.twilio;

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
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleService;

import analytics.Analytics;
import call.free.international.phone.callfree.CallFreeApplication;
import call.free.international.phone.callfree.module.dial.RecommendActivity;
import call.free.international.phone.callfree.module.dial.calling.CallingActivity;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.GeneralLetter;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.transaction.MessagingNotification;
import call.free.international.phone.callfree.module.message.transaction.NotificationPlayer;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.FormatUtils;
import call.free.international.phone.callfree.tools.LogUtils;
import call.free.international.phone.callfree.tools.ServiceStarter;

import app.calllog.ContactHelper;

import callmanager.CallManagerService2;

import com.safedk.android.utils.Logger;

import constants.PermissionConstants;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import callstate.CallAnalytics;

import permission.PermissionUtils;

import app.util.image.PhoneNumberHelper;

import push.PushDispatcher;

public class CallManagerService extends LifecycleService {

    /**
     * Set only by the messenger_twilio_state_changed observer, true on flag 1000 and false on
     * 1001. It gates mute, answer, reject and hang-up. It is volatile because it is written by
     * that observer and read from binder threads and the handler thread.
     */
    private volatile boolean registered = false;
    /**
     * Looper of the HandlerThread started in onCreate, shared by both handlers and quit in
     * onDestroy.
     */
    private volatile Looper looper;
    /**
     * Every call-state message is posted here so the UI, notification and log work runs off the
     * binder and observer threads.
     */
    private volatile ServiceHandler serviceHandler;
    private volatile LoginRetryHandler loginHandler;
    /**
     * Created in onCreate; playRingtone and stopRingtone both check it for null first.
     */
    private NotificationPlayer ringtonePlayer;
    /**
     * Assigned in onCreate, so every binder method and action handler relies on onCreate having
     * run.
     */
    private PushDispatcher callManager;
    /**
     * Replaced by each new outgoing call (matchesNumber) or incoming call (startIncomingCall) and
     * never reset to null here, so after a call ends it still holds that call's record.
     */
    private CallLogInfo currentCall;
    /**
     * Moves to 1001 when a call starts, 1002 on connect and 1003 on end. Starting at 1003 makes
     * notifyEnded ignore hang-ups or rejects that arrive before any call has begun.
     */
    private volatile int callState = 1003;

    private TelephonyManager telephonyManager = null;
    /**
     * Used only below API 31. From API 31 on, onCreate registers callStateCallback instead.
     */
    private PhoneCallListener phoneStateListener = new PhoneCallListener();
    private CallStateCallback callStateCallback;


    /**
     * onCreate enters the foreground only while this is true. The first onStartCommand then clears
     * it, so later starts enter the foreground again through onStartCommand and the first start
     * does not do it twice.
     */
    private volatile boolean firstStart = true;

    @Override
    public IBinder onBind(final Intent intent) {
        // LifecycleService requires the super call so its lifecycle dispatch sees the bind; the
        // result is then replaced by the stub below.
        super.onBind(intent);
        return binder;
    }

    /**
     * The stub's method names do not match what they do here. isInCall rejects, setAutoAnswer
     * switches the speaker, isRinging hangs up, isConnected answers, isNumberBlocked sends digits,
     * and matchesNumber dials.
     */
    private final CallManagerService2.CallManagerStub binder = new CallManagerService2.CallManagerStub() {

        @Override
        public boolean isInCall() {
            // Returns false without acting while the client is not registered.
            return rejectCall();
        }

        @Override
        public boolean setAutoAnswer(boolean open) {
            // Switches the speakerphone to the given value and reports success whatever the audio
            // manager did.
            setSpeakerOn(open);
            return true;
        }

        @Override
        public boolean setSpeakerphone(boolean open) {
            // Takes no action and reports failure for every input.
            return false;
        }

        @Override
        public boolean setMuted(boolean open) {
            if (registered) {
                callManager.mute(open);
                return true;
            }
            return false;
        }

        @Override
        public boolean isNumberBlocked(String phone) {
            // Unlike mute, this accepts either the client's own registration check or the
            // observer-fed flag, and passes the whole string to sendDigits.
            if (callManager.isRegistered() || registered) {
                callManager.sendDigits(phone);
                return true;
            } else {
                return false;
            }
        }

         @Override
        public int getStatus() {
            // Maps the internal state by direction. Incoming (callType 1): 1001 stays 1001 and
            // 1002 gives 1003. Outgoing: 1001 gives 1002 and 1002 gives 1003. An ended call (1003)
            // or no call yields 1004. For example, an outgoing call that has just connected has
            // callState 1002 and returns 1003.
            if (currentCall != null) {
                if (currentCall.callType == 1) {
                    if (callState == 1001) {
                        return 1001;
                    } else if (callState == 1002) {
                        return 1003;
                    }
                } else {
                    if (callState == 1001) {
                        return 1002;
                    } else if (callState == 1002) {
                        return 1003;
                    }
                }
            }
            return 1004;
        }

        @Override
        public boolean isRinging() {
            return hangUp();
        }

        @Override
        public boolean isConnected() {
            return answerCall();
        }

        @Override
        public boolean matchesNumber(String srcNum, String desNum) {
            boolean isConnected;
            // Dialing checks only the client's own registration, not the observer flag.
            if (callManager.isRegistered()) {
                // The literal "anonymous" source is passed through untouched; any other source has
                // its international prefix removed.
                if (!TextUtils.equals(srcNum, "anonymous")) {
                    srcNum = PhoneNumberHelper.removeInternationalPrefix(srcNum);
                }
                // Only the dialed destination is stripped; currentCall.to below keeps desNum
                // exactly as given, and that value goes into the call log and notifications.
                isConnected = callManager.makeCall(srcNum,
                        PhoneNumberHelper.removeInternationalPrefix(desNum));
                if (isConnected) {
                    long startTime = System.currentTimeMillis();
                    // callType 0 marks an outgoing call; startIncomingCall uses 1.
                    currentCall = new CallLogInfo(generateUuid(), 0);
                    currentCall.from = srcNum;
                    currentCall.to = desNum;
                    currentCall.startTime = startTime;
                    // callState is set before the message is queued, so getStatus already reports
                    // the dialing state while case 1000 is still pending.
                    callState = 1001;
                    Message msg = new Message();
                    msg.what = 1000;
                    Bundle dat = new Bundle();
                    dat.putString("from", srcNum);
                    dat.putString("to", desNum);
                    msg.setData(dat);
                    // Case 1000 in ServiceHandler records the dialing number, inserts the call log
                    // row and shows the dialing notification.
                    serviceHandler.sendMessage(msg);
                }
                // The success event means only that the client was registered; it is logged even
                // when makeCall returned false.
                Analytics.logEvent("tf_make_call_register_success");
            } else {
                Analytics.logEvent("tf_make_call_register_failed");
                return false;
            }
            return isConnected;
        }
    };

    /**
     * 生成拨号ID
     *
     * @return ID
     */
    private UUID generateUuid() {
        // A random UUID, kept as CallLogInfo.id.
        return UUID.randomUUID();
    }

    /**
     * 电话呼叫状态改变监听
     */
    class PhoneCallListener extends PhoneStateListener {
        /**
         * Time of the last RINGING event, used on the next IDLE to measure how long the phone
         * rang.
         */
        private long callStartTime = 0;
        /**
         * Previous state; the IDLE branch reads it to tell a ring that was never answered from a
         * call that was active.
         */
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                //电话等待接听
                case TelephonyManager.CALL_STATE_RINGING:
                    callStartTime = System.currentTimeMillis();
                    break;
                //电话挂机
                case TelephonyManager.CALL_STATE_IDLE:
                    // RINGING followed directly by IDLE means the cellular call rang and was never
                    // answered. A ring under 4000 ms leads to "callerid2" and a longer one to
                    // "callerid3". For example, a 3 s ring with a short-ring count of 0 shows
                    // "callerid2" and stores 1.
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
                        SharedPreferences.Editor editor = prefs.edit();
                        if(System.currentTimeMillis() - callStartTime < 4 * 1000) {
                            int count = prefs.getInt("pref_short_ring_recommend_callid_count", 0);
                            // Counts 0 and 1 pass, so each screen is shown at most twice.
                            if(count <= 1) {
                                // The count is committed before the screen starts, so a fast
                                // repeat of the same event cannot show it a third time.
                                editor.putInt("pref_short_ring_recommend_callid_count", count + 1).commit();
                                RecommendActivity.start(CallManagerService.this, "callerid2");
                            }
                        }else {
                             int count = prefs.getInt("pref_long_ring_recommend_callid_count", 0);
                            if(count <= 1) {
                                editor.putInt("pref_long_ring_recommend_callid_count", count + 1).commit();
                                RecommendActivity.start(CallManagerService.this, "callerid3");
                            }
                        }

                    } else if(lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        // OFFHOOK followed by IDLE means a cellular call that had been answered or
                        // placed has now ended.
                        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
                        SharedPreferences.Editor editor = prefs.edit();
                        int count = prefs.getInt("pref_no_answer_recommend_count", 0);
                        long mSecond = System.currentTimeMillis() - CommonTools.getFirstInstallTime();
                        // Limits this screen to three showings, timed from first install. The
                        // first can come at any time, the second only after 2 days and the third
                        // only after 4 days. For example, count 1 with an install 1 day ago fails
                        // the check and leaves the count unchanged.
                        if(count == 0 || (mSecond >= 2*TimeUnit.DAYS.toMillis(1) && count == 1)
                            || (mSecond >= 4*TimeUnit.DAYS.toMillis(1)&& count == 2)) {
                            // The count goes up once the schedule passes, even if the checks below
                            // end up showing no screen.
                            editor.putInt("pref_no_answer_recommend_count", count+1);
                            // Prefers the "acr" screen while its package is missing and has never
                            // been seen installed. Once that package has been seen, it falls back
                            // to the "callerid1" screen under the same two tests for the second
                            // package.
                            if(!CommonTools.isAppInstalled(getApplicationContext(), "call.recorder.automatic.acr")) {
                                if(!prefs.getBoolean("pref_installed_acr", false)) {
                                    RecommendActivity.start(CallManagerService.this, "acr");
                                } else if (!CommonTools.isAppInstalled(getApplicationContext(), "caller.id.phone.number.block")) {
                                    if(!prefs.getBoolean("pref_installed_callid", false)) {
                                        RecommendActivity.start(CallManagerService.this, "callerid1");
                                    }
                                }
                            } else if(!CommonTools.isAppInstalled(getApplicationContext(), "caller.id.phone.number.block")) {
                                if (!prefs.getBoolean("pref_installed_callid", false)) {
                                    RecommendActivity.start(CallManagerService.this, "callerid1");
                                }
                            }
                            // These flags remember a package once it has been seen installed, so
                            // uninstalling it later does not bring its recommendation back.
                            if(CommonTools.isAppInstalled(getApplicationContext(), "call.recorder.automatic.acr")) {
                                editor.putBoolean("pref_installed_acr", true);
                            }
                            if(CommonTools.isAppInstalled(getApplicationContext(), "caller.id.phone.number.block")) {
                                editor.putBoolean("pref_installed_callid", true);
                            }
                            editor.commit();
                        }
                    }
                    break;
            }
            // Updated for every state, including OFFHOOK, which has no case of its own but is
            // needed by the IDLE branch.
            lastCallState = state;
        }
    }

    //Show recommend dialog，in here
    class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        /**
         * Keeps its own timing and last-state fields, separate from PhoneCallListener. onCreate
         * registers it on API 31 and up only when the phone-state permissions are granted.
         */
        private long callStartTime = 0;
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state) {
            switch (state) {
                //电话等待接听
                case TelephonyManager.CALL_STATE_RINGING:
                    callStartTime = System.currentTimeMillis();
                    break;
                //电话挂机
                case TelephonyManager.CALL_STATE_IDLE:
                    // Same ring-length and counter rules as PhoneCallListener, sharing the same
                    // preference keys, so counts carry over between the two.
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
                        SharedPreferences.Editor editor = prefs.edit();
                        if(System.currentTimeMillis() - callStartTime < 4 * 1000) {
                            int count = prefs.getInt("pref_short_ring_recommend_callid_count", 0);
                            if(count <= 1) {
                                editor.putInt("pref_short_ring_recommend_callid_count", count + 1).commit();
                                RecommendActivity.start(CallManagerService.this, "callerid2");
                            }
                        }else {
                             int count = prefs.getInt("pref_long_ring_recommend_callid_count", 0);
                            if(count <= 1) {
                                editor.putInt("pref_long_ring_recommend_callid_count", count + 1).commit();
                                RecommendActivity.start(CallManagerService.this, "callerid3");
                            }
                        }

                    } else if(lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
                        SharedPreferences.Editor editor = prefs.edit();
                        int count = prefs.getInt("pref_no_answer_recommend_count", 0);
                        long mSecond = System.currentTimeMillis() - CommonTools.getFirstInstallTime();
                        if(count == 0 || (mSecond >= 2*TimeUnit.DAYS.toMillis(1) && count == 1)
                            || (mSecond >= 4*TimeUnit.DAYS.toMillis(1)&& count == 2)) {
                            editor.putInt("pref_no_answer_recommend_count", count+1);
                            if(!CommonTools.isAppInstalled(getApplicationContext(), "call.recorder.automatic.acr")) {
                                if(!prefs.getBoolean("pref_installed_acr", false)) {
                                    RecommendActivity.start(CallManagerService.this, "acr");
                                } else if (!CommonTools.isAppInstalled(getApplicationContext(), "caller.id.phone.number.block")) {
                                    if(!prefs.getBoolean("pref_installed_callid", false)) {
                                        RecommendActivity.start(CallManagerService.this, "callerid1");
                                    }
                                }
                            } else if(!CommonTools.isAppInstalled(getApplicationContext(), "caller.id.phone.number.block")) {
                                if (!prefs.getBoolean("pref_installed_callid", false)) {
                                    RecommendActivity.start(CallManagerService.this, "callerid1");
                                }
                            }
                            if(CommonTools.isAppInstalled(getApplicationContext(), "call.recorder.automatic.acr")) {
                                editor.putBoolean("pref_installed_acr", true);
                            }
                            if(CommonTools.isAppInstalled(getApplicationContext(), "caller.id.phone.number.block")) {
                                editor.putBoolean("pref_installed_callid", true);
                            }
                            editor.commit();
                        }
                    }
                    break;
            }
            lastCallState = state;
        }
    }

    /**
     * 拒绝呼叫
     */
    private boolean rejectCall() {
        // The end message is sent whatever reject returned; notifyEnded's own guard drops it when
        // no call is active.
        if (registered) {
            boolean flag = callManager.reject();
            notifyEnded();
            return flag;
        } else {
            return false;
        }
    }

    /**
     * 通话接通
     */
    private void notifyConnected() {
        // The number shown is the caller for incoming calls and the dialed number for outgoing
        // ones. Setting callState before queueing lets getStatus report the connected state at
        // once.
        if (currentCall != null) {
            long connTime = System.currentTimeMillis();
            currentCall.connectTime = connTime;
            String from = "";
            if (currentCall.callType == 1) {
                from = currentCall.from;
            } else {
                from = currentCall.to;
            }
            Message msg = new Message();
            msg.what = 2;
            Bundle dat = new Bundle();
            dat.putString("from", from);
            dat.putLong("connect", connTime);
            msg.setData(dat);
            callState = 1002;
            serviceHandler.sendMessage(msg);
        }
    }

    /**
     * 呼叫结束
     */
    private void notifyEnded() {
        // This guard makes ending happen only once. For example, if hangUp already moved the state
        // to 1003, a later dial-state flag 1002 or 1004 queues no second end message.
        if (currentCall == null || callState == 1003) {
            return;
        }

        long endTime = System.currentTimeMillis();
        currentCall.endTime = endTime;
        String number = "";
        if (currentCall.callType == 1) {
            number = currentCall.from;
        } else {
            number = currentCall.to;
        }

        Message msg = new Message();
        msg.what = 3;
        Bundle dat = new Bundle();
        dat.putString("from", number);
        // connectTime is still 0 if the call never connected; case 3 relies on that to choose
        // between a missed call and a finished call.
        dat.putLong("connect", currentCall.connectTime);
        dat.putLong("end", endTime);
        dat.putInt("type", currentCall.callType);
        msg.setData(dat);
        callState = 1003;
        serviceHandler.sendMessage(msg);
    }

    /**
     * 来电
     *
     * @param from 来电号码
     */
    private void startIncomingCall(String from) {
        // After onDestroy sets telephonyManager to null, incoming calls are ignored completely,
        // not even recorded.
        if (telephonyManager == null) {
            return;
        }
        final int telephonyCallState = telephonyManager.getCallState();
        // The ringtone plays only while the phone has no cellular call.
        // During a cellular call the incoming call is still recorded, but silently.
        if (telephonyCallState == TelephonyManager.CALL_STATE_IDLE) {
            playRingtone();
        }
        callState = 1001;
        // Creating the record after the ringtone check means currentCall and callState change only
        // when the service is still live.
        currentCall = new CallLogInfo(generateUuid(), 1);
        currentCall.from = from;
        currentCall.startTime = System.currentTimeMillis();
        // The number travels as msg.obj; case 4 reads it back from there rather than from the
        // Bundle.
        serviceHandler.obtainMessage(4, from).sendToTarget();
    }

    /**
     * 电话呼叫完成
     */
    private void finishCall() {
        // Reads currentCall, so it must run only after a call record exists. The duration is
        // written to the newest call log row before the dial-finish event goes out for that same
        // row.
        saveCallDuration();
        LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
        LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## 2020/7/20 3:07 PM");
        LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## CallManagerService --> 587");
        LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
        postDialFinish(CallManagerService.this);
    }

    /**
     * 播放来电铃声
     */
    private void playRingtone() {
        // Falls back to the system's default ringtone URI when no ringtone is stored. Playback
        // uses STREAM_RING at volume 0.25 only when the player exists, the URI string is not empty
        // and the ringer is not muted; otherwise any playing ringtone is stopped.
        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
        String uriString = prefs.getString("pref_key_call_ringtone",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)));
        if (ringtonePlayer != null && !TextUtils.isEmpty(uriString) && !CommonTools.isRingerMuted()) {
            ringtonePlayer.stop();
            ringtonePlayer.play(this, Uri.parse(uriString), true, AudioManager.STREAM_RING, 0.25f);
        } else {
            stopRingtone();
        }
    }

    /**
     * 解除相关事件
     */
    private void unregisterEvents() {
        // Undoes both observers that registerEvents adds.
        EventMessenger.getInstance().remove("messenger_twilio_state_changed");
        EventMessenger.getInstance().remove("messenger_dial_state_changed");
    }

    /**
     * Leaves the foreground, then uses commit rather than apply so the cleared ready flag and
     * current number are on disk before the caller goes on.
     */
    private void clearCallState() {
        stopForeground(true);
        SharedPreferences.Editor editor = AppPrefs.getInstance().getSettingPrefs().edit();
        editor.putBoolean("pref_call_reg_ready", false);
        editor.putString("pref_current_calling_number", "");
        editor.commit();
    }


    /**
     * Runs on the HandlerThread looper. Cases 1, 2 and 3 each build a state intent that is
     * broadcast after the switch; the other cases only do local work.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // As well broadcast to others
            Intent intent = null;
            switch (msg.what) {
                case 1:
                    intent = new Intent();
                    // Queued when the dial-state observer gets flag 1000.
                    intent.setAction("com.prinono.callfree.STATE_CONNECTING");
                    break;
                // 通话接通
                case 2:
                    intent = new Intent();
                    intent.setAction("com.prinono.callfree.STATE_CONNECTED");
                    Bundle connectData = msg.getData();
                    if (connectData != null) {
                        long connectTime = connectData.getLong("connect", 0);
                        String connectNumber = connectData.getString("from");
                        // A message from notifyConnected always carries both values; the check
                        // skips any message where they are missing.
                        if (connectTime != 0 && connectNumber != null) {
                            AppPrefs appPrefs = AppPrefs.getInstance();
                            boolean trackerPut = appPrefs.getBoolean("pref_put_tracker_call_sms", false);
                            boolean callOrSmsSuccess = appPrefs.getBoolean("pref_call_or_sms_sucess", false);
                            // pref_call_or_sms_sucess is set to true once, and only while the
                            // tracker flag is unset; it is never cleared here.
                            if (!trackerPut && !callOrSmsSuccess) {
                                appPrefs.putBoolean("pref_call_or_sms_sucess", true);
                            }
                            // Stamps the newest call log row with the connect time; the row was
                            // inserted by case 1000 or case 4.
                            ContactHelper.updateCallLogDataStart(getApplicationContext(), String.valueOf(connectTime),
                                    ContactHelper.getLastCallLogId(getBaseContext()));
                            MessagingNotification.showOngoingCallNotification(getBaseContext(), connectNumber, connectTime, CallManagerService.this);
                            // Starts the once-a-second 101 loop that keeps the ongoing-call
                            // notification and duration up to date.
                            serviceHandler.sendEmptyMessage(101);
                        }
                    }
                    LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
                    LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## 2020/7/20 3:07 PM");
                    LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## CallManagerService --> 512");
                    LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
                    break;
                // 通话挂机
                case 3:
                    // Ends the call on every path: UI listeners are told, ringing and the speaker
                    // are stopped, and the intent is broadcast.
                    EventMessenger.postInvalidate("messenger_dial_disconnected");
                    CallAnalytics.onCallEnded(getApplicationContext());
                    intent = new Intent();
                    intent.setAction("com.prinono.callfree.STATE_END_CALL");
                    stopRingtone();
                    setSpeakerOn(false);
                    // 获取通话详细信息
                    Bundle extras = msg.getData();
                    if (extras != null) {
                        long end = extras.getLong("end", 0);
                        long connect = extras.getLong("connect", 0);
                        int type = extras.getInt("type", 0);
                        String numberInCall = extras.getString("from");
                        // A connected call saves its duration through finishCall. An incoming call
                        // that never connected is marked as call log type 3 with a missed-call
                        // notification. An outgoing call that never connected also goes through
                        // finishCall, which writes a duration of 0.
                        if (connect > 0) {
                            // 呼叫完成并获取通话时间
                            finishCall();
                        } else {
                            if (type == 1) {
                                // 设置未接来电
                                ContactHelper.updateCallLogType(getApplicationContext(), String.valueOf(3), ContactHelper.getLastCallLogId(getBaseContext()));
                                MessagingNotification.showMissedCallNotification(getApplicationContext(), numberInCall, end);
                            } else if (connect == 0 && type == 0) {
                                finishCall();
                            }
                        }
                        // 写呼叫日志
                        writeCallLog(numberInCall, connect, end, type);
                        // 移除通话计时消息
                        serviceHandler.removeMessages(101);
                        // Clears every queued message and callback on this handler, not only the
                        // 101 timer, so any state message still pending is dropped too.
                        serviceHandler.removeCallbacksAndMessages(null);
                    }
                    AppPrefs.getInstance().getSettingPrefs().edit().putString("pref_current_calling_number", "").apply();
                    // 清除状态栏
                    stopForeground(true);
                    break;
                // 来电
                case 4:
                    // The number set by startIncomingCall; an empty number skips all the
                    // incoming-call work.
                    String fromNumber = (String) msg.obj;
                    if (!TextUtils.isEmpty(fromNumber)) {
                        // Incoming rows are inserted with "1", while outgoing rows in case 1000
                        // use "2".
                        ContactHelper.insertCallLog(getApplicationContext(), fromNumber, "", "1");
                        AppPrefs.getInstance().getSettingPrefs().edit().putString("pref_current_calling_number", fromNumber).apply();
                        MessagingNotification.showIncomingCallNotification(getBaseContext(), fromNumber, CallManagerService.this);
                        // to make sure there is always MainActivity in stack,
                        // we also start MainActivity when launch calling
                        final Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        final Intent callingIntent = buildCallingIntent(fromNumber);
                        startActivities(new Intent[]{mainIntent, callingIntent});
                    }
                    break;
                // 通话中维持通知栏
                case 101:
                    // Re-sends itself every 1000 ms while there is a number to show, until case 3
                    // clears the queue. For example, 65 s after connecting it refreshes the
                    // notification and passes formatDuration(65000) to CallAnalytics.
                    if (currentCall != null) {
                        String numberConnection = "";
                        if (currentCall.callType == 1) {
                            numberConnection = currentCall.from;
                        } else {
                            numberConnection = currentCall.to;
                        }
                        if (!TextUtils.isEmpty(numberConnection)) {
                            long startTime = currentCall.connectTime;
                            MessagingNotification.showOngoingCallNotification(getBaseContext(), numberConnection, startTime, CallManagerService.this);
                            serviceHandler.sendEmptyMessageDelayed(101, 1000);
                            if (CallAnalytics.isActive()) {
                                CallAnalytics.updateDuration(FormatUtils.formatDuration(System.currentTimeMillis() - startTime));
                            }
                        }
                    }
                    break;
                // 呼叫中
                case 1000:
                    Bundle dat = msg.getData();
                    // Defaults to an empty string so insertCallLog gets no null source when the
                    // Bundle lacks "from".
                    String from = dat.getString("from", "");
                    String to = dat.getString("to", "");
                    if (!TextUtils.isEmpty(to)) {
                        AppPrefs.getInstance().getSettingPrefs().edit().putString("pref_current_calling_number", to).apply();
                        ContactHelper.insertCallLog(getApplicationContext(), to, from, "2");
                        MessagingNotification.showDialingNotification(getBaseContext(), to, CallManagerService.this);
                    }
                    break;
                // 接听后停止铃声
                case 1002:
                    // Queued by answerCall on a successful accept so ringing stops before the
                    // connect event arrives.
                    stopRingtone();
                    break;
                default:
                    break;
            }
            // 全局广播通知
            if (intent != null) {
                // Goes out as an implicit broadcast with only the action set, so no number or time
                // is included.
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Shares the service looper. Each 1006 message clears this handler's queue, schedules the next
     * 1006 after PushDispatcher.loginRetryDelay, and restarts this service with the LOGIN action.
     * onCreate starts the loop and onDestroy stops it.
     */
    private final class LoginRetryHandler extends Handler {

        public LoginRetryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1006:
                    try {
                        loginHandler.removeCallbacksAndMessages(null);
                        // The next retry is queued before the start attempt, so the loop keeps
                        // going even when starting the service throws.
                        loginHandler.sendEmptyMessageDelayed(1006, PushDispatcher.loginRetryDelay);
                        Intent intent = new Intent(CallManagerService.this, CallManagerService.class);
                        intent.setAction("com.prinono.callfree.LOGIN");
                        ServiceStarter.startService(getBaseContext(), intent, "CallManagerService - 428");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Posts the dial-finish event only when the newest call log id is positive.
     */
    public static void postDialFinish(final Context context) {
        long callLogId = ContactHelper.getLastCallLogId(context);
        if (callLogId > 0) {
            EventMessenger.postInvalidate("messenger_dial_finish", ValueBox.of(callLogId));
        }
    }

    /**
     * 通话时间记录
     */
    protected class CallLogInfo {
        /**
         * Set from the UUID passed in.
         */
        String id;
        /**
         * Caller for incoming calls, the prefix-stripped source for outgoing ones.
         */
        String from;
        /**
         * Set only for outgoing calls, to the destination as first given.
         */
        String to;
        /**
         * 1 for incoming and 0 for outgoing in this service.
         */
        int callType;
        long startTime;
        /**
         * Milliseconds since the epoch; stays 0 until notifyConnected, and case 3 treats 0 as not
         * connected.
         */
        long connectTime;
        long endTime;

        CallLogInfo(UUID uuid, int callType) {
            this.id = uuid.toString();
            this.callType = callType;
        }

        @Override
        public String toString() {
            // startTime is printed under the label preTime.
            return "CallLogInfo{" +
                    "id='" + id + '\'' +
                    ", from='" + from + '\'' +
                    ", to='" + to + '\'' +
                    ", callType=" + callType +
                    ", preTime=" + startTime +
                    ", connTime=" + connectTime +
                    ", endTime=" + endTime +
                    '}';
        }
    }

    /**
     * Uses notification id 100001 for the foreground notification. The call notifications that
     * follow receive this service as an argument.
     */
    private void startForegroundNotice() {
        try {
            // Foreground is started from API 26 on; the manifest gives the service its phoneCall
            // type, which API 34 and up require. Any failure to start is ignored.
            if (Build.VERSION.SDK_INT >= 26) {
                startForeground(100001, CommonTools.buildForegroundNotification(this, "call_manager_service"));
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The number is first formatted for display and then reduced to dialable characters. NEW_TASK
     * is required because the activity is started from a service context.
     */
    private Intent buildCallingIntent(String number) {
        final Intent callingIntent = new Intent();
        callingIntent.setClass(CallFreeApplication.getInstance().getBaseContext(), CallingActivity.class);
        callingIntent.setAction("com.prinono.callfree.ANWSER_CALL");
        callingIntent.putExtra("number", PhoneNumberHelper.stripToDialable(PhoneNumberHelper.formatForDisplay(number)));
        callingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return callingIntent;
    }

    private void setSpeakerOn(boolean on) {
        // Sets the speakerphone on the system audio manager.
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * 通话呼叫 挂机
     */
    private boolean hangUp() {
        // Returns the client's disconnect result and requests the end state either way.
        if (registered) {
            boolean isRinging = callManager.disconnect();
            notifyEnded();
            return isRinging;
        } else {
            return false;
        }
    }

    /**
     * 停止铃声
     */
    private void stopRingtone() {
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
        }
    }

    /**
     * 接听
     */
    private boolean answerCall() {
        // Only a successful accept stops the ringtone here; the connected state comes later, when
        // the dial-state observer gets flag 1001.
        if (registered) {
            boolean answer = callManager.accept();
            if (answer) {
                serviceHandler.sendEmptyMessage(1002);
            }
            return answer;
        } else {
            return false;
        }
    }

    /**
     * 呼叫完成并获取通话时间
     */
    private void saveCallDuration() {
        // For example, connect 10000 and end 75500 give (75500 − 10000) / 1000 = 65 s, since
        // integer division drops the remainder. An unconnected call writes 0. The value goes to
        // the newest log row, not to a row matched by id.
        final long connectTime = currentCall.connectTime;
        final long endTime = currentCall.endTime;
        long durationInSeconds = 0;
        // 通话时间
        if (connectTime > 0) {
            durationInSeconds = (endTime - connectTime) / 1000;
        }
        final long logId = ContactHelper.getLastCallLogId(getBaseContext());
        ContactHelper.updateCallLogDuration(getApplicationContext(),
                String.valueOf(durationInSeconds), logId);
    }

    /**
     * 写呼叫日志
     */
    private void writeCallLog(String number, long startTime, long endTime, final int type) {
        // Adds a row to the system call log. It returns early on an empty number, and any
        // exception, such as a missing call log permission, is printed and swallowed.
        try {
            if (TextUtils.isEmpty(number)) {
                return;
            }
            long duration = 0;
            // The duration stays 0 unless the start is positive and before the end. For example,
            // start 1000 and end 61000 give 60 s.
            if (endTime > startTime && startTime > 0) {
                duration = (endTime - startTime) / 1000;
            }
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, number);
            // The row is dated at insert time, which comes after the call ended, not at its start.
            values.put(CallLog.Calls.DATE,
                    System.currentTimeMillis());
            values.put(CallLog.Calls.DURATION, duration);
            // The internal callType, 1 or 0, is stored as given.
            values.put(CallLog.Calls.TYPE, type);
            getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // SafeDK 插桩的 startActivity 包装
    public static void safedkStartActivity(Context context, Intent intent) {
        // Logs a fixed marker string, then starts the activity only for a non-null intent.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground before any other setup, once per new instance.
        if(firstStart) {
            startForegroundNotice();
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // From API 31 on, a listener is registered only when the phone-state permissions are
        // granted, with callbacks on the main executor; otherwise there is none. Older versions
        // always use the legacy listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(PermissionUtils.hasPermissions(getApplicationContext(), PermissionConstants.PHONE_STATE_PERMISSIONS)){
                callStateCallback = new CallStateCallback();
                if(telephonyManager != null) {
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateCallback);
                }
            }
        } else {
            if(telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        // One background thread serves both ServiceHandler and LoginRetryHandler, so their
        // messages run one at a time.
        final HandlerThread thread = new HandlerThread("IntentService[" + CallManagerService.class.getSimpleName() + "]");
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
        loginHandler = new LoginRetryHandler(looper);
        ringtonePlayer = new NotificationPlayer("CallManagerService");
        // retrieve call manager
        callManager = PushDispatcher.getInstance();
        // 自动登陆
        if (!TextUtils.isEmpty(User.getInstance().getUid())) {
            LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
            LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## 2020/7/20 12:12 PM");
            LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## CallManagerService --> 162");
            LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
            clearCallState();
            loginHandler.sendEmptyMessageDelayed(1006, PushDispatcher.loginRetryDelay);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // LISTEN_NONE is sent even when only the callback was registered; listen with that flag
        // only removes listening.
        if (telephonyManager != null) {
            if (callStateCallback != null) {
                telephonyManager.unregisterTelephonyCallback(callStateCallback);
            }
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        telephonyManager = null;
        // Pending messages are removed before the looper quits so nothing runs against a torn-down
        // service.
        serviceHandler.removeCallbacksAndMessages(null);
        loginHandler.removeCallbacksAndMessages(null);
        unregisterEvents();
        clearCallState();
        stopRingtone();
        looper.quit();
        try {
            stopForeground(true);
        } catch (Throwable e) {
            // ignore
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start after onCreate skips this, because onCreate already entered the
        // foreground.
        if(!firstStart) {
            startForegroundNotice();
        }
        // Runs on every start; registerEvents removes the old observers first, so repeated starts
        // keep one of each.
        registerEvents();
        firstStart = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.prinono.callfree.LOGOUT".equals(action)) {
                LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
                LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## 2020/7/20 2:43 PM");
                LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## CallManagerService --> 195");
                LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
                // 注销
                stopSelf();
                // Not sticky, so the system will not recreate the service after a logout.
                return Service.START_NOT_STICKY;
            } else if ("com.prinono.callfree.ACTION_HANG_UP".equals(action)) {
                hangUp();
            } else if ("com.prinono.callfree.ACTION_ANSWER".equals(action)) {
                // Without call permissions, the calling screen opens with request_dial_perm set so
                // the call can be answered there; it uses currentCall.from as the number.
                if (PermissionUtils.hasPermissions(this, PermissionConstants.CALL_PERMISSIONS)) {
                    answerCall();
                } else if (currentCall != null) {
                    // 转入拨号界面后接听
                    Intent dialIntent = buildCallingIntent(currentCall.from);
                    dialIntent.putExtra("request_dial_perm", true);
                    safedkStartActivity(this, dialIntent);
                }
            } else if ("com.prinono.callfree.REJECT_CALL".equals(action)) {
                rejectCall();
            } else if ("com.prinono.callfree.LOGIN".equals(action)) {
                LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
                LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## 2020/7/20 12:15 PM");
                LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## CallManagerService --> 207");
                LogUtils.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
                // Login only resets the stored ready flag and number while unregistered;
                // registered itself is changed only by the messenger observer.
                if (!registered) {
                    clearCallState();
                }
            }
        }
        // Sticky, so the system may recreate the service with a null intent, which the null check
        // above handles.
        return Service.START_STICKY;
    }

    private void registerEvents() {
        EventMessenger.getInstance().remove("messenger_dial_state_changed");
        // Flag 1000 queues the connecting broadcast, 1001 marks the call connected, 1002 and 1004
        // end it, and 1003 starts an incoming call with box.data as the number. This observer gets
        // the service as its second argument.
        EventMessenger.observeForever(new GeneralLetter("messenger_dial_state_changed", this) {
            @Override
            public void onReceived(ValueBox box) {
                switch (box.flag) {
                    case 1000:
                        serviceHandler.sendEmptyMessage(1);
                        break;
                    case 1001:
                        notifyConnected();
                        break;
                    case 1002:
                    case 1004:
                        notifyEnded();
                        break;
                    case 1003:
                        startIncomingCall(box.data);
                        break;
                }
            }
        });

        // Removed first as well, so repeated starts keep a single observer. Has no lifecycle
        // owner, so it stays active until unregisterEvents removes it in onDestroy.
        EventMessenger.getInstance().remove("messenger_twilio_state_changed");
        EventMessenger.observeForever(new GeneralLetter("messenger_twilio_state_changed", null) {
            @Override
            public void onReceived(ValueBox box) {
                switch (box.flag) {
                    case 1000:
                        // Each change is also mirrored into pref_call_reg_ready through apply,
                        // which onCreate, onDestroy and login reset to false.
                        registered = true;
                        AppPrefs.getInstance().getSettingPrefs().edit().putBoolean("pref_call_reg_ready", true).apply();
                        break;
                    case 1001:
                        registered = false;
                        AppPrefs.getInstance().getSettingPrefs().edit().putBoolean("pref_call_reg_ready", false).apply();
                        break;
                }
            }
        });
    }

}
