/*
 * Runs as a foreground service that follows PHONE_STATE broadcasts and, when a call ends, opens
 * CallResultActivity with the call's type, number, duration and ad flag. The receiver keeps a
 * small state machine in the service's fields. Ringing and offhook record the number, the start
 * time and whether the user placed the call, and idle reports the previous state and then resets
 * it. Foreground promotion happens in onCreate and again on each start command after the first.
 * The receiver is registered in onCreate and removed in onDestroy.
 */
package call.free.international.phone.callfree.module.dial.calling;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;


import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.LocaleUtils;
import call.free.international.phone.callfree.tools.ServiceStarter;
import permission.PermissionUtils;
import analytics.Analytics;

public class FlashMainService extends Service {
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * True only until the first onStartCommand, which onCreate has already covered by going
     * foreground.
     */
    private volatile boolean firstStart = true;
    /**
     * Last phone state seen by the receiver; only RINGING and OFFHOOK produce a result when idle
     * arrives.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * True when offhook was reached without ringing first.
     */
    private boolean outgoing = false;
    /**
     * Epoch millis when the call went offhook, and 0 otherwise.
     */
    private long callStartTime = 0;
    String phoneNumber = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A new instance always has firstStart true here, so each creation promotes the service to
        // the foreground.
        if (firstStart) {
            startForegroundCompat();
        }
        registerPhoneStateReceiver();
    }

    @Override
    public void onDestroy() {
        try {
            stopForeground(true);
        } catch (Throwable ignore) {
        }
        unregisterPhoneStateReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first command is skipped because onCreate already promoted the service; repeated
        // starts promote it again.
        if (!firstStart) {
            startForegroundCompat();
        }
        firstStart = false;
        // START_STICKY lets the system recreate the service after it is killed, then with a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    private void startForegroundCompat() {
        try {
            // Foreground promotion happens from API 26 on; the manifest gives the service its
            // phoneCall type, which API 34 and up require. Failures are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 100001 is the notification id; startForeground needs a non-zero id.
                startForeground(100001,
                        CommonTools.buildForegroundNotification(this, "flash_main_service"));
            }
        } catch (Exception ignore) {
        }
    }

    private void registerPhoneStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        phoneStateReceiver = new PhoneStateReceiver();
        // Exported because PHONE_STATE broadcasts come from the system, not from this app.
        // androidx.core here (1.5) has no ContextCompat.registerReceiver with flags: the platform
        // call takes the flag from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(phoneStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(phoneStateReceiver, filter);
        }
    }

    private void unregisterPhoneStateReceiver() {
        if (phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver);
        }
    }

    class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.PHONE_STATE".equals(action)) {
                String stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateExtra)) {
                    boolean adEnabled = !LocaleUtils.isChineseUser(FlashMainService.this);
                    // Logs only when a real call ends, not when idle follows idle.
                    if (callState == TelephonyManager.CALL_STATE_RINGING || callState ==
                            TelephonyManager.CALL_STATE_OFFHOOK) {
                        Analytics.logEvent("call_state_idle");
                    }
                    // result type: 1 rang without answer, 0 answered after ringing, 2 outgoing
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {
                        launchCallResult(new CallResultInfo(1, phoneNumber,
                                0, adEnabled));
                    } else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        // Duration is in milliseconds from offhook to idle, e.g. offhook at 1000
                        // and idle at 61000 gives 60000.
                        long callDuration = System.currentTimeMillis() - callStartTime;
                        launchCallResult(new CallResultInfo(outgoing ? 2 : 0, phoneNumber, callDuration, adEnabled));
                    }
                    // Reset so a repeated idle broadcast launches nothing.
                    callState = TelephonyManager.CALL_STATE_IDLE;
                    callStartTime = 0;
                    outgoing = false;
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateExtra)) {
                    // getStringExtra gives null when the broadcast carries no number, and that
                    // null is passed on.
                    phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    // Example: ringing then offhook gives an answered incoming call (false); idle
                    // then offhook gives a dialed call (true).
                    outgoing = callState != TelephonyManager.CALL_STATE_RINGING;
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                    callStartTime = System.currentTimeMillis();
                } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateExtra)) {
                    // A new ring clears the previous call's start time and direction.
                    phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    outgoing = false;
                    callState = TelephonyManager.CALL_STATE_RINGING;
                    callStartTime = 0;
                }
            }
        }
    }

    private void launchCallResult(CallResultInfo callResultInfo) {
        // Without SMS permission the result is dropped silently.
        if (!PermissionUtils.hasSmsPermission(this)) {
            return;
        }
        Analytics.logEvent("action_call_result_call");
        Intent i = new Intent(this, CallResultActivity.class);
        i.putExtra("number", callResultInfo.number);
        i.putExtra("type", callResultInfo.type);
        i.putExtra("duration", callResultInfo.duration);
        i.putExtra("ad_enable", callResultInfo.adEnabled);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TASK clears the target
        // task before the result screen starts.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Plain holder for the values put into the result intent.
     */
    private class CallResultInfo {
        int type;
        String number;
        long duration;
        boolean adEnabled;

        public CallResultInfo(int type, String phoneNumber, long duration, boolean adEnabled) {
            this.type = type;
            this.number = phoneNumber;
            this.duration = duration;
            this.adEnabled = adEnabled;
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, FlashMainService.class);
        // Delegates the start to ServiceStarter with the tag "CR-54".
        ServiceStarter.startServiceCompat(context, intent, "CR-54");
    }
}
