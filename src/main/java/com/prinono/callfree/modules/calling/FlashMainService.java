/*
 * Runs as a sticky service that listens for phone-state broadcasts and, when a call ends, opens
 * CallResultActivity with the call's number, kind, duration and whether ads may show.
 * PhoneStateReceiver keeps callState, outgoing, callStartTime and phoneNumber across broadcasts as
 * a small state machine: RINGING then IDLE is an unanswered incoming call, and OFFHOOK then IDLE
 * is an answered or outgoing call. Every broadcast also preloads the result ad unless a popup ad
 * is showing. On API 26 and above, the service runs in the foreground with a notification.
 */
package com.prinono.callfree.modules.calling;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import base.lib.utils.EventLogger;
import com.adsdk.ads.AdManager;
import com.prinono.callfree.utils.PermissionUtils;
import com.prinono.callfree.utils.IntentLauncher;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.modules.ad.PreAdConfig;
import com.prinono.callfree.modules.popup.ActivityGate;

public class FlashMainService extends Service {

    private PhoneStateReceiver phoneStateReceiver;
    /**
     * onCreate starts the foreground notification while this is true. The first onStartCommand
     * skips it to avoid repeating, and every later start posts it again.
     */
    private volatile boolean firstStart = true;

    // result helper
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    private boolean outgoing = false;
    private long callStartTime = 0;
    String phoneNumber = "";

    @Override
    public void onCreate() {
        super.onCreate();
        if (firstStart) {
            startForegroundNotification();
        }

        registerPhoneReceiver();
    }

    @Override
    public void onDestroy() {
        try {
            stopForeground(true);
        } catch (Throwable e) {
        }
        unregisterPhoneReceiver();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!firstStart) {
            startForegroundNotification();
        }
        firstStart = false;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void startForegroundNotification() {
        // Below API 26 the service runs without a foreground notification. The fixed id makes each
        // repeat update the same notification.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            final int notifyId = 100001;
            Notification notification = AppUtils.buildForegroundNotification(this,
                    "flash_main_service");
            startForeground(notifyId, notification);
        }
    }

    private void unregisterPhoneReceiver() {
        // Guards against registration never having run.
        if (phoneStateReceiver != null)
            unregisterReceiver(phoneStateReceiver);
    }

    /**
     * start flash main service
     *
     * @param context context
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FlashMainService.class);
        IntentLauncher.startService(context, intent, "CR-54");
    }

    private void registerPhoneReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(phoneStateReceiver, filter);
    }

    private class CallInfo {

        public CallInfo(int type, String number, long duration, boolean adEnable) {
            this.type = type;
            this.number = number;
            this.duration = duration;
            this.adEnable = adEnable;
        }

        //true when no ad is showing
        boolean adEnable = true;
        // 0 : answered incoming , 1 : unanswered incoming , 2:  outgoing
        int type = 0;

        String number = "";

        long duration = 0;
    }

    /**
     * Nothing is shown without call permission. NEW_TASK is needed to start an activity from a
     * service, and CLEAR_TASK replaces any earlier result screen in that task.
     */
    private void showCallResult(CallInfo info) {
        //do not show call result if no callingPermission
        if (!PermissionUtils.hasCallPermission(this)) {
            return;
        }
        EventLogger.logEvent(this, "action_call_result_call");
        Intent intent = new Intent(this, CallResultActivity.class);
        intent.putExtra("number", info.number);
        intent.putExtra("type", info.type);
        intent.putExtra("duration", info.duration);
        intent.putExtra("ad_enable", info.adEnable);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    class PhoneStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.PHONE_STATE".equals(intent.getAction())) {
                //预加载广告
                if (!ActivityGate.isPopupAdShowing(FlashMainService.this)) {
                    AdManager.preloadAd(PreAdConfig.ENUM_CALL_RESULT);
                }
                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // At IDLE the call is classified by the previous state. IDLE after IDLE reports
                // nothing, and the state is reset either way.
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {
                    boolean isShowingPopupAd = ActivityGate.isPopupAdShowing(FlashMainService.this);
                    boolean adEnable = !isShowingPopupAd;

                    if (callState == TelephonyManager.CALL_STATE_RINGING) {
                        //一般是挂断造成的
                        showCallResult(new CallInfo(1,
                                phoneNumber, 0, adEnable));
                    } else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        // Milliseconds since OFFHOOK was first seen; for example, offhook at 10000
                        // and idle at 70000 gives 60000.
                        long duration = System.currentTimeMillis() - callStartTime;
                        showCallResult(new CallInfo(outgoing ? 2 : 0, phoneNumber,
                                duration, adEnable));
                    }
                    callState = TelephonyManager.CALL_STATE_IDLE;
                    callStartTime = 0;
                    outgoing = false;
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
                    // The number is kept if this broadcast has none and a call is already under
                    // way, so a number-less OFFHOOK does not erase the ringing number.
                    String number = intent.getStringExtra("incoming_number");
                    if (number != null || callState == TelephonyManager.CALL_STATE_IDLE) {
                        phoneNumber = number;
                    }
                    // Repeated OFFHOOK broadcasts keep the first start time and direction. The
                    // call counts as outgoing only when OFFHOOK came straight from IDLE rather
                    // than from RINGING.
                    if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                        outgoing = callState != TelephonyManager.CALL_STATE_RINGING;
                        callState = TelephonyManager.CALL_STATE_OFFHOOK;
                        callStartTime = System.currentTimeMillis();
                    }
                } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
                    // Ringing always marks an incoming call and clears any start time until it is
                    // answered.
                    phoneNumber = intent.getStringExtra("incoming_number");
                    outgoing = false;
                    callState = TelephonyManager.CALL_STATE_RINGING;
                    callStartTime = 0;
                }
            }
        }
    }
}
