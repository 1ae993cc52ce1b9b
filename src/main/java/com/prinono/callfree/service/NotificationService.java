/*
 * A started service that keeps a foreground notification on Android O and later and reacts to
 * intent actions. It toggles auto mode, forwards hang-up, reject and answer to CallManagerService
 * while broadcasting the matching call state, and adds credit. Credit work runs on a HandlerThread
 * created on demand: onStartCommand posts message 1000 with the amount and utm code, and
 * CreditHandler calls requestCredit on that thread. requestCredit signs and posts an HTTP request,
 * and both the response handling and every early exit clear the handler, quit the looper and stop
 * the service. handler and looper are shared by these steps and are created only by the credit
 * branch of onStartCommand.
 */
package com.prinono.callfree.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.WindowManager;

import call.free.international.phone.call.R;

import com.cipher.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.dao.CallLogDao2;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.IntentLauncher;
import com.prinono.callfree.modules.common.DefaultSmsAppChecker;
import com.prinono.callfree.modules.common.automode.AutoModeController;
import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.event.UpdateTodayCreditEvent;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.loopj.android.http.RequestParams;

import base.core.network.http.client.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    /**
     * Starts true for each instance, so onCreate posts the foreground notice for the first start
     * and onStartCommand posts it for every later start, giving one post per start.
     */
    private volatile boolean firstRun = true;
    /**
     * Created together with looper on the first credit request and cleared and quit by
     * finishCreditRequest or handleCreditResponse.
     */
    CreditHandler handler;
    Looper looper;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (firstRun) {
            startForegroundNotice();
        }
    }

    @Override
    public void onDestroy() {
        // Any throwable from stopForeground is swallowed so the looper is still quit and
        // super.onDestroy still runs.
        try {
            stopForeground(true);
        } catch (Throwable ignore) {
        }
        if (looper != null) {
            looper.quit();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!firstRun) {
            startForegroundNotice();
        }
        firstRun = false;
        String action = intent.getAction();

        if (!TextUtils.isEmpty(action)) {

            // The two auto-mode checks are separate ifs, and the call and credit actions form
            // their own else-if chain; since the strings differ, an action takes at most one
            // branch.
            if (action
                    .equals("com.prinono.callfree.DISABLE_AUTO_MODE")) {
                AutoModeController.updateAutoMode(getBaseContext(), false);
            }
            if (action
                    .equals("com.prinono.callfree.CANCEL_AUTO_MODE")) {
                // updateAutoMode is called with true only when this app is the default SMS app and
                // the auto-mode preference is set; otherwise this action changes nothing.
                if (DefaultSmsAppChecker.isDefaultSmsApp(this)
                        && MessagingPreferenceActivity.isAutoMode(this)) {
                    AutoModeController.updateAutoMode(getBaseContext(), true);
                }
            }
            if (action
                    .equals("com.prinono.callfree.ACTION_CALLING_HANG_UP")) {

                // Each call action is forwarded to CallManagerService under its own action name
                // and then broadcast: hang-up and reject both broadcast STATE_END_CALL, and answer
                // broadcasts STATE_CONNECTED.
                Intent hangupIntent = new Intent(
                        getBaseContext(), CallManagerService.class);
                hangupIntent.setAction("com.prinono.callfree.ACTION_HANG_UP");
                IntentLauncher.startService(getBaseContext(), hangupIntent, "NotificationService - 125");

                Intent endcallIntent = new Intent();
                endcallIntent.setAction("com.prinono.callfree.STATE_END_CALL");
                getBaseContext().sendBroadcast(endcallIntent);

            } else if (action
                    .equals("com.prinono.callfree.ACTION_REJECT_CALL")) {

                Intent rejectIntent = new Intent(
                        getBaseContext(), CallManagerService.class);
                rejectIntent.setAction("com.prinono.callfree.REJECT_CALL");
                IntentLauncher.startService(getBaseContext(), rejectIntent, "NotificationService - 140");

                Intent endcallIntent = new Intent();
                endcallIntent.setAction("com.prinono.callfree.STATE_END_CALL");
                getBaseContext().sendBroadcast(endcallIntent);

            } else if (action
                    .equals("com.prinono.callfree.ACTION_CALLING_ANSWER")) {

                Intent answerIntent = new Intent(
                        getBaseContext(), CallManagerService.class);
                answerIntent.setAction("com.prinono.callfree.ACTION_ANSWER");
                IntentLauncher.startService(getBaseContext(), answerIntent, "NotificationService - 155");

                Intent connectionIntent = new Intent();
                connectionIntent.setAction("com.prinono.callfree.STATE_CONNECTED");
                getBaseContext().sendBroadcast(connectionIntent);

            } else if (action
                    .equals("com.prinono.callfree.ACTION_ADD_CREDIT")) {

                // A missing credit extra reads as 0 and, like any negative amount, is ignored; utm
                // defaults to 0, which requestCredit treats as unknown and ends the request.
                Double addCredit = intent.getDoubleExtra("credit", 0);
                int utm = intent.getIntExtra("int_utm", 0);
                if (addCredit > 0) {
                    // The background thread, its looper and the handler are built only while
                    // looper is still null.
                    if (looper == null) {
                        HandlerThread thread = new
                                HandlerThread("NotificationService",
                                Process.THREAD_PRIORITY_BACKGROUND);
                        thread.start();
                        looper = thread.getLooper();
                        handler = new CreditHandler(looper);
                    }
                    Message msg = handler.obtainMessage(1000);
                    // The amount travels as a string, e.g. 2.5 becomes "2.5", and the utm code
                    // travels in arg1; 1000 is the code CreditHandler matches.
                    msg.obj = String.valueOf(addCredit);
                    msg.arg1 = utm;
                    msg.sendToTarget();
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service after the process is
        // killed, so queued credit work is not replayed.
        return START_NOT_STICKY;
    }


    /**
     * The action and extra keys set here must match those read in the ACTION_ADD_CREDIT branch of
     * onStartCommand.
     */
    public static Intent createAddCreditIntent(Context context, double credit, int utm) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("com.prinono.callfree.ACTION_ADD_CREDIT");
        intent.putExtra("credit", credit);
        intent.putExtra("int_utm", utm);
        return intent;
    }

    /**
     * add credit for user online
     */
    public void requestCredit(String dollar, int utm) {
        // Runs on the HandlerThread via CreditHandler; each early return calls
        // finishCreditRequest, so the service stops even when no request is sent.
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null || TextUtils.isEmpty(user.getUid())) {
            finishCreditRequest();
            return;
        }
        String credential =TwilioManager.getInstance().getCredential();
        if (TextUtils.isEmpty(credential)){
            finishCreditRequest();
            return;
        }

        long timestamp = System.currentTimeMillis();
        RequestParams params = new RequestParams();
        String userArea = user.getRegArea();
        String tellNum = user.getNumParam();
        String loginType = user.getLoginType();
        // Device logins use an empty area, and that same empty value is also used in the md5
        // string below.
        if ("device".equals(loginType)) {
            userArea = "";
        }
        params.b("area", userArea);
        params.b("num", tellNum);
        params.put("time", timestamp);

        String url;
        String sku;
        // utm selects endpoint and sku: 2 uses the push-coins URL, while 1, 3 and 4 use the
        // add-credit URL with different skus; any other value, including the default 0, ends the
        // request.
        if (utm == 2) {
            url = ApiConstants.PUSH_COINS_URL;
            sku = "push_coins";
        } else if (utm == 1) {
            url = ApiConstants.ADD_CREDIT_URL;
            sku = "operation_float_btn";
        } else if(utm==3){
            url = ApiConstants.ADD_CREDIT_URL;
            sku = "sku_call_bonus";
        }else if(utm==4){
            url = ApiConstants.ADD_CREDIT_URL;
            sku = "sku_sms_bonus";
        } else {
            finishCreditRequest();
            return;
        }

        params.b("sku", sku);
        params.b("dollar", dollar);
        params.b("packagename", "call.free.international.phone.call");
        params.b("type", loginType);

        // The md5 input is area, number, timestamp, sku, dollar, package name, login type, the
        // Twilio credential, the device id and the CipherUtils key, concatenated in this order
        // with no separators; it must stay in step with the values sent as parameters.
        StringBuilder builder = new StringBuilder();
        builder.append(userArea).append(tellNum).append(timestamp).append(sku)
                .append(dollar).append("call.free.international.phone.call").append(loginType).append(credential)
                .append(AppUtils.getDeviceId(getBaseContext())).append(CipherUtils.getCipherKeyFromJNI());
        String strMD5 = AnalyticsManager.md5(builder.toString().getBytes());
        params.b("md5", strMD5);
        //request
        AnalyticsManager manager = AnalyticsManager.getInstance();
        // The same timestamp is used in the params, the hash and the user info, so it is read only
        // once above.
        manager.setUserInfo(user.getUid(), CommonUser.getTimestampStr(timestamp));
        manager.post(url, params, new CreditResponseCallback(this));
    }

    /**
     * handle user add credit response
     *
     * @param content body
     */
    public void handleCreditResponse(String content) {
        // A missing user or empty uid ends the request without parsing the body.
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) {
            finishCreditRequest();
            return;
        }
        if (TextUtils.isEmpty(user.getUid())) {
            finishCreditRequest();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            // A missing result counts as false, so nothing is recorded; optDouble gives NaN when
            // credit or dollar is absent.
            boolean result = jsonObject.optBoolean("result", false);
            String message = jsonObject.optString("message");
            String uid = jsonObject.optString("uid");
            Double userCredit = jsonObject.optDouble("credit");
            Double addCredit = jsonObject.optDouble("dollar");
            if (result) {
                // On success the added amount is stored as a notify_operation message and the
                // user's balance is replaced with the returned credit. The two events are then
                // handed to EventBus.getDefault().a.
                Map<String, String> map = new HashMap<>();
                String body = getString(R.string.get_credits_message_number, AppUtils.formatCredit(this, addCredit, false));
                map.put("body", body);
                map.put("msg_type", "notify_operation");
                CallLogDao2.insertMessage(this, map);
                user.setDollars(userCredit);
                CommonUserDataChangedEvent dataChangedEvent = new CommonUserDataChangedEvent();
                dataChangedEvent.setChangeType(1);
                EventBus.getDefault().a(dataChangedEvent);
                // refresh today's credit
                EventBus.getDefault().a(new UpdateTodayCreditEvent(0));
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The finally block runs whether or not the result was true and after either caught
            // exception, so the queue is cleared, the looper quit and the service stopped in each
            // case.
            handler.removeCallbacksAndMessages(null);
            looper.quit();
            stopSelf();
        }
    }


    /**
     * Queued messages are removed before the looper quits so no further credit message is handled;
     * it uses the handler and looper that onStartCommand created.
     */
    private void finishCreditRequest() {
        handler.removeCallbacksAndMessages(null);
        looper.quit();
        stopSelf();
    }

    /**
     * Below Android O no foreground notification is posted.
     */
    private void startForegroundNotice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(100001, AppUtils.createServiceNotification(this, "notification_service"));
        }
    }

    /**
     * Handles only code 1000, turning obj back into the dollar string with String.valueOf and
     * passing arg1 as utm.
     */
    final class CreditHandler extends Handler {
        public CreditHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                requestCredit(String.valueOf(msg.obj),msg.arg1);
            }
        }
    }
}
