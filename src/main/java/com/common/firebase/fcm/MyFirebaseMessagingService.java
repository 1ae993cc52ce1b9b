/*
 * Receives Firebase Cloud Messaging messages and routes them by payload: data containing
 * twi_account_sid goes to TwilioManager, messages without a notification part go to
 * handleMessage2, and the rest go to handleNotification2, which branch on the msg_type data value.
 * Incoming SMS and IM payloads are saved through CallLogDao2 only while an account is signed in;
 * otherwise they are just logged as an event. Notification types either build a body for
 * CallLogDao2.showPushNotification, fill a PushData for PushNotifier.showPush with a per-type
 * code, or start an activity. Invite rewards also update the current CommonUser and post two
 * events on the default EventBus.
 */
package com.common.firebase.fcm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import lib.analytics.events.EventLogger;

import call.free.international.phone.call.R;

import com.common.firebase.database.CommonUser;
import com.common.firebase.push.CreditDialogActivity;
import com.common.firebase.push.PushData;
import com.common.firebase.push.PushNotifier;
import com.common.twilio.TwilioManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.dao.CallLogDao2;
import com.prinono.callfree.util.AccountLogger;
import com.prinono.callfree.util.AppUtils;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.event.UpdateEarnCreditAdapterEvent;
import com.prinono.callfree.modules.main.MainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  private static final Object lock = new Object();

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    if (null == remoteMessage) {
      return;
    }
    Map<String, String> data = remoteMessage.getData();
    // A message with an empty data map is dropped even when it carries a notification part, since
    // every branch below reads data.
    if (null == data || data.size() <= 0) {
      return;
    }

    RemoteMessage.Notification notification = remoteMessage.getNotification();
    // The TwilioManager check comes first, so a message with both twi_account_sid and a
    // notification part is never shown as a notification.
    if (data.containsKey("twi_account_sid")) {
      // Checking if it's Twilio message, we would not display notification for it.
      TwilioManager twm = TwilioManager.getInstance();
      if (null != twm) {
        twm.processFcmMessage(data);
      }
    } else if (null == notification) {// null for SMS
      handleMessage2(remoteMessage);
    } else {// push notification
      handleNotification2(remoteMessage);
    }
  }

  /**
   * Reused across logged-out SMS receipts and cleared before each use, so only the latest
   * recipient number is sent.
   */
  Bundle smsBundle = null;

  private void handleMessage2(RemoteMessage remoteMessage) {
    Log.v("FBMessagingService", "handleMessage() --> Enter");

    String key;
    Map<String, String> data = remoteMessage.getData();

    Log.v("FBMessagingService", "  getMessageType " + remoteMessage.getMessageType() + " getCollapseKey " + remoteMessage.getCollapseKey() + " getFrom " + remoteMessage.getFrom() + " getMessageId " + remoteMessage.getMessageId() + " getTo " + remoteMessage.getTo() +" getSentTime " + remoteMessage.getSentTime() +" getTtl " + remoteMessage.getTtl());

    StringBuilder sb = new StringBuilder();

    if (data != null) {
      for (Iterator iterator = data.keySet().iterator(); iterator.hasNext(); ) {
        key = (String) iterator.next();
        sb.append(" Key: " + key);
        sb.append(" value: " + data.get(key));
        sb.append(" ; ");
      }
    }
    Log.v("FBMessagingService", " map data: " + sb);

    String body = data.get("body");
    String fromNum = data.get("fromNum");
    String toNUm = data.get("toNUm");
    String time = data.get("time");
    String msg_type = data.get("msg_type");

    Log.v("FBMessagingService", " msg_type: " + msg_type);

    // Only in_sms and in_im are acted on; any other msg_type in a data-only message is just
    // logged.
    if ("in_sms".equals(msg_type) || "in_im".equals(msg_type)) {
      // When no account is signed in the method returns early, so the exit log line is skipped.
      if (!handle_inSMS2(data)) {
        return;
      }
    }

    Log.v("FBMessagingService", "handleMessage() --> Exit");
  }

  // Returns false when no account is signed in and the message was only logged.
  private boolean handle_inSMS2(Map<String, String> data) {
    String toNUm = data.get("toNUm");
    EventLogger.logEvent(CallFreeApplication.getAppContext(), "action_receive_sms");
    // With no signed-in account the message is not stored; only the action_receive_sms_logout
    // event is logged, carrying the toNUm value as param_sms_flag.
    if (AccountLogger.getCurrentAccount() == null) {
      if (smsBundle == null) {
        smsBundle = new Bundle();
      }
      smsBundle.clear();
      smsBundle.putString("param_sms_flag", toNUm);
      EventLogger.logEventWithBundle(this, "action_receive_sms_logout", smsBundle);
      return false;
    }

    // The whole data map is handed over, so the saved record can draw on any payload key.
    CallLogDao2.saveIncomingMessage(this, data);
    return true;
  }

  private void handleNotification2(RemoteMessage remoteMessage) {
    Log.v("FBMessagingService", "handleNotification() --> Enter");
    Map<String, String> data = remoteMessage.getData();
    String msg_type = data.get("msg_type");

    // The body comes from a fixed string resource; any body sent in the payload is ignored.
    if ("notify_recycle_num".equals(msg_type)) {
      String body = getString(R.string.noti_body_pretext_recycle_num);
      Map<String, String> map = new HashMap<>();
      map.put("msg_type", "notify_recycle_num");
      map.put("body", body);
      CallLogDao2.showPushNotification(getApplicationContext(), map);
    } else if ("notify_week_fee".equals(msg_type)) {
      String numperweek = data.get("numperweek");
      // The raw numperweek value is formatted by AppUtils.formatAmount and inserted into the
      // string template as the fee.
      String fee = AppUtils.formatAmount(this, numperweek, false);
      String body = getString(R.string.noti_body_pretext_mon_fee, fee);
      Map<String, String> map = new HashMap<>();
      map.put("msg_type", "notify_week_fee");
      map.put("body", body);
      CallLogDao2.showPushNotification(getApplicationContext(), map);
    } else if ("upgrade".equals(msg_type)) {
      PushData pushData = new PushData();
      pushData.title = data.get(PushData.KEY_TITLE);
      pushData.content = data.get(PushData.KEY_CONTENT);
      pushData.link = data.get(PushData.KEY_LINK);
      pushData.extraData = data.get(PushData.KEY_EXTRA_DATA);
      pushData.imageUrl = data.get(PushData.KEY_IMAGE_URL);
      pushData.versionCode = data.get(PushData.KEY_VERSION_CODE);
      pushData.versionName =data.get(PushData.KEY_VERSION_NAME);

      Log.d("FBMessagingService", "push data : " + pushData.toString());
      // The third argument tells PushNotifier which kind of push this is: upgrade passes 0,
      // recommend_app 1, theme 2 and emergency 3; each branch copies only the keys that kind uses.
      PushNotifier.showPush(this, pushData, 0);
    } else if ("emergency".equals(msg_type)) {
      PushData pushData = new PushData();
      pushData.link = data.get(PushData.KEY_LINK);
      pushData.extraData = data.get(PushData.KEY_EXTRA_DATA);
      pushData.content = data.get(PushData.KEY_CONTENT);
      pushData.emergencyData =data.get(PushData.KEY_EMERGENCY_DATA);
      PushNotifier.showPush(this, pushData, 3);
    } else if ("recommend_app".equals(msg_type)) {
      PushData pushData = new PushData();
      pushData.title = data.get(PushData.KEY_TITLE);
      pushData.content = data.get(PushData.KEY_CONTENT);
      pushData.link = data.get(PushData.KEY_LINK);
      pushData.extraData = data.get(PushData.KEY_EXTRA_DATA);
      pushData.imageUrl = data.get(PushData.KEY_IMAGE_URL);

      PushNotifier.showPush(this, pushData, 1);
    } else if ("theme".equals(msg_type)) {
      PushData pushData = new PushData();
      pushData.themeData = data.get(PushData.KEY_THEME_DATA);
      pushData.link = data.get(PushData.KEY_LINK);
      pushData.extraData = data.get(PushData.KEY_EXTRA_DATA);
      PushNotifier.showPush(this, pushData, 2);
    } else if ("invite_reward".equals(msg_type)) {
      CommonUser user = CommonUser.getCurrentUser();
      // Rewards are ignored unless a user with a non-empty uid is signed in, since the user object
      // is updated below.
      if (user == null || TextUtils.isEmpty(user.getUid())) {
        return;
      }
      String title = data.get("push_credit_title");
      String credit_name = data.get("push_credit_content");
      String dollars = data.get("push_credit_dollar");
      String inviteTotal = data.get("invite_quantity");
      String inviteCredit = data.get("invite_credit");

      try {
        // The dialog is given 0.0 as its amount; FLAG_ACTIVITY_NEW_TASK is needed because the
        // activity is started from a service context, not from an activity.
        Intent intent = CreditDialogActivity.createIntent(this, title, credit_name, 0.0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      } catch (NumberFormatException e) {
        Log.w("FBMessagingService", "parse credit failed. " + e.getMessage());
      }

      Map<String, String> map = new HashMap<>();
      map.put("msg_type", "notify_got_credit");
      map.put("body", credit_name);
      CallLogDao2.showPushNotification(getApplicationContext(), map);

      // The payload values are stored as received strings, after the dialog and notification have
      // been started.
      user.setDollars(dollars);
      user.setInviteTotal(inviteTotal);
      user.setInviteCredit(inviteCredit);

      // Subscribers get an update event for the earn-credit list and a user-data change event with
      // change type 1.
      EventBus.getDefault().a(new UpdateEarnCreditAdapterEvent());
      CommonUserDataChangedEvent commonUserDataChangedEvent = new CommonUserDataChangedEvent();
      commonUserDataChangedEvent.setChangeType(1);
      EventBus.getDefault().a(commonUserDataChangedEvent);
    } else if ("credit".equals(msg_type)) {
      String title = data.get("push_credit_title");
      String content = data.get("push_credit_content");
      String credit = data.get("push_credit_credit");
      String token = data.get("string_push_auth");
      try {
        // Credit is forwarded only when the credit value, a signed-in user's uid and the auth
        // token are all non-empty; otherwise the message is dropped without a log.
        if (!TextUtils.isEmpty(credit) && CommonUser.getCurrentUser() != null
            && !TextUtils.isEmpty(CommonUser.getCurrentUser().getUid()) && !TextUtils.isEmpty(token)) {
          Bundle data2 = new Bundle();
          data2.putString("msg_type", "credit");
          data2.putString("push_credit_title", title);
          data2.putString("push_credit_content", content);
          data2.putString("push_credit_credit", credit);
          data2.putString("string_push_auth", token);

          Intent intent = new Intent(this, MainActivity.class);
          // The extras repeat the payload keys so MainActivity can read the credit message as if
          // it had arrived itself; NEW_TASK is required from a service, and BROUGHT_TO_FRONT is
          // added alongside it.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
          intent.putExtras(data2);
          startActivity(intent);
        }
      } catch (NumberFormatException e) {
        Log.w("FBMessagingService", "parse credit failed. " + e.getMessage());
      }
    }
    Log.v("FBMessagingService", "handleNotification() --> Exit");
  }
}
