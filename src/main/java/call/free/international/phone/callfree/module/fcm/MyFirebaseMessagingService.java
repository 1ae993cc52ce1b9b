/*
 * Receives Firebase Cloud Messaging pushes and routes them by payload content. Messages with the
 * call-provider markers go to PushDispatcher. Other messages without a notification part are
 * treated as incoming texts. The rest are handled as commands chosen by "msg_type", which raise
 * notifications, open dialogs or launch MainActivity. pendingBundle is kept on the service
 * instance and cleared before each reuse.
 */
package call.free.international.phone.callfree.module.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import notifier.PushNotifier;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.push.CreditDialogActivity;
import call.free.international.phone.callfree.module.push.PushData;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.LogUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import analytics.Analytics;

import push.PushDispatcher;

import app.calllog.CallLogDao;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final Object lock = new Object();
    /**
     * Reused across logged-out SMS events so a Bundle is only allocated once per service instance.
     */
    Bundle pendingBundle = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            return;
        }
        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // A message with no data is dropped even if it carries a notification part.
        if (data == null || data.size() <= 0) {
            return;
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // This check runs first, so a call-provider payload reaches PushDispatcher even when a
        // notification part is present. When the dispatcher instance is null, the payload is
        // dropped.
        if (data.containsKey("twi_account_sid") || data.containsValue("plivo") || data.containsKey("sinch")) {
            PushDispatcher p = PushDispatcher.getInstance();
            if (p != null) {
                p.onPushReceived(data);
            }
        } else if (notification == null) {
            handleSmsMessage(remoteMessage);
        } else {
            handleCommandMessage(remoteMessage);
        }
    }

    private void handleSmsMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            for (String key : data.keySet()) {
                new StringBuilder().append(" Key: ").append(key);
                new StringBuilder().append(" value: ").append(data.get(key));
            }
        }
        // The key is read with its exact mixed case, "toNUm"; a lowercase "toNum" in the payload
        // would give null here.
        String toNum = data.get("toNUm");
        String msgType = data.get("msg_type");
        // Only the "in_sms" and "in_im" types are handled; any other msg_type in a
        // notification-less message is ignored.
        if ("in_sms".equals(msgType) || "in_im".equals(msgType)) {
            Analytics.logEvent("action_receive_sms");
            User user = User.getInstance();
            // When logged out, the message is not stored: only an analytics event tagged with the
            // target number is sent, and the method returns.
            if (!user.isLoggedIn()) {
                if (pendingBundle == null) {
                    pendingBundle = new Bundle();
                }
                pendingBundle.clear();
                pendingBundle.putString("param_sms_flag", toNum);
                Analytics.logEventWithParams("action_receive_sms_logout", pendingBundle);
                return;
            }
            // Logged-in path: the full data map is handed to CallLogDao to record and surface the
            // incoming message.
            CallLogDao.dispatchInSms(this, data);
        }
    }

    private void handleCommandMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String msgType = data.get("msg_type");
        if ("notify_recycle_num".equals(msgType)) {
            String noti_content = getString(R.string.noti_body_pretext_recycle_num);
            Map<String, String> intentExtra = new HashMap<>();
            intentExtra.put("msg_type", "notify_recycle_num");
            intentExtra.put("body", noti_content);
            CallLogDao.dispatchNotifyMessage(getApplicationContext(), intentExtra);
             return;
        } else if ("notify_week_fee".equals(msgType)) {
            // "numperweek" is formatted as a cents amount, with the flag passed as false, and
            // inserted into the fee notification text.
            String noti_content = getString(R.string.noti_body_pretext_mon_fee, CommonTools.formatCentsFromString(this, data.get("numperweek"), false));
            Map<String, String> intentExtra = new HashMap<>();
            intentExtra.put("msg_type", "notify_week_fee");
            intentExtra.put("body", noti_content);
            CallLogDao.dispatchNotifyMessage(getApplicationContext(), intentExtra);
             return;
        } else if ("upgrade".equals(msgType)) {
            PushData pData = new PushData();
            pData.downloadUrl = data.get(PushData.KEY_DOWNLOAD_URL);
            pData.imageUrl = data.get(PushData.KEY_IMAGE_URL);
            pData.title = data.get(PushData.KEY_TITLE);
            pData.content = data.get(PushData.KEY_CONTENT);
            pData.packageName = data.get(PushData.KEY_PACKAGE_NAME);
            pData.versionCode = data.get(PushData.KEY_VERSION_CODE);
            pData.forceUpdate = data.get(PushData.KEY_FORCE_UPDATE);
            // The upgrade, emergency, recommend_app and theme branches each copy a different
            // subset of PushData fields. Each then passes its own mode number to
            // PushNotifier.showPush: 0 here, then 3, 1 and 2.
            PushNotifier.showPush(this, pData, 0);
             return;
        } else if ("emergency".equals(msgType)) {
            PushData pData = new PushData();
            pData.title = data.get(PushData.KEY_TITLE);
            pData.content = data.get(PushData.KEY_CONTENT);
            pData.imageUrl = data.get(PushData.KEY_IMAGE_URL);
            pData.linkUrl = data.get(PushData.KEY_LINK_URL);
            PushNotifier.showPush(this, pData, 3);
             return;
        } else if ("recommend_app".equals(msgType)) {
            PushData pData = new PushData();
            pData.downloadUrl = data.get(PushData.KEY_DOWNLOAD_URL);
            pData.imageUrl = data.get(PushData.KEY_IMAGE_URL);
            pData.title = data.get(PushData.KEY_TITLE);
            pData.content = data.get(PushData.KEY_CONTENT);
            pData.packageName = data.get(PushData.KEY_PACKAGE_NAME);
            PushNotifier.showPush(this, pData, 1);
             return;
        } else if ("theme".equals(msgType)) {
            // 换肤通知
            PushData pData = new PushData();
            pData.themeId = data.get(PushData.KEY_THEME_ID);
            pData.title = data.get(PushData.KEY_TITLE);
            pData.content = data.get(PushData.KEY_CONTENT);
            PushNotifier.showPush(this, pData, 2);
             return;
        } else if ("invite_reward".equals(msgType)) {
            User user = User.getInstance();
            // Invite rewards are acted on only for a logged-in user; otherwise the message is
            // silently ignored.
            if (user.isLoggedIn()) {
                String title = data.get("push_credit_title");
                String content = data.get("push_credit_content");
                try {
                    // The dialog is opened with a credit amount of 0.0. FLAG_ACTIVITY_NEW_TASK is
                    // required because the activity is started from a Service context, not an
                    // Activity.
                    Intent intent = CreditDialogActivity.createCreditIntent(MyFirebaseMessagingService.this, title, content, 0.0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityWithSafetyCheck(this, intent);
                } catch (NumberFormatException ignored) {
                }
                Map<String, String> intentExtra = new HashMap<>();
                intentExtra.put("msg_type", "notify_got_credit");
                intentExtra.put("body",content);
                CallLogDao.dispatchNotifyMessage(getApplicationContext(), intentExtra);
                LogUtils.logWarning(">>>⚠️注意⚠️<<<", "##########################################################");
                LogUtils.logWarning(">>>⚠️注意⚠️<<<", "## 2020/8/19 10:39 AM");
                LogUtils.logWarning(">>>⚠️注意⚠️<<<", "## MyFirebaseMessagingService --> 213");
                LogUtils.logWarning(">>>⚠️注意⚠️<<<", "##########################################################");
                // After the notification is dispatched, listeners on "messenger_refresh_credit"
                // are told to refresh the shown credit.
                EventMessenger.postInvalidate("messenger_refresh_credit");

            }
        } else if ("credit".equals(msgType)) {
            String title = data.get("push_credit_title");
            String content = data.get("push_credit_content");
            String credit = data.get("push_credit_credit");
            String auth = data.get("string_push_auth");
            try {
                // The credit push is acted on only when the credit, the current user's uid and the
                // auth value are all non-empty. Otherwise nothing is shown or started.
                if (!TextUtils.isEmpty(credit) && !TextUtils.isEmpty(User.getInstance().getUid()) && !TextUtils.isEmpty(auth)) {
                    Bundle b = new Bundle();
                    b.putString("msg_type", "credit");
                    b.putString("push_credit_title", title);
                    b.putString("push_credit_content", content);
                    b.putString("push_credit_credit", credit);
                    b.putString("string_push_auth", auth);
                    // The credit fields travel to MainActivity as intent extras under their
                    // original keys, with "msg_type" set to "credit".
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtras(b);
                    startActivityWithSafetyCheck(this, intent);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    // Starts the activity after reporting the intent to the SafeDK brand-safety check.
    public static void startActivityWithSafetyCheck(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent returns here after the log line, so nothing is reported or started.
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.google.firebase.messaging");
        context.startActivity(intent);
    }
}
