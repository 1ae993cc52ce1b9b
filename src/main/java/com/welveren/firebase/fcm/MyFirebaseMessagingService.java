/*
 * Receives Firebase Cloud Messaging pushes and routes each one by its data payload.
 * onMessageReceived drops messages that have no data. It sends any message carrying
 * twi_account_sid to PushManager and splits the rest by whether a notification payload is present.
 * Data-only messages are logged and, for incoming sms or im types, handed to
 * MessageHandler.handleIncoming. Messages with a notification are dispatched on msg_type to post
 * in-app notices, show system notifications, update UserCreditInfo and post EventBus events, or
 * open a credit dialog or the splash screen.
 */
package com.welveren.firebase.fcm;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prinono.callfree.R;
import com.prinono.callfree.utils.ActivityUtils;
import com.prinono.callfree.dao.MessageHandler;
import com.prinono.callfree.modules.event.AccountSyncEvent;
import com.prinono.callfree.modules.event.RefreshEvent;
import com.prinono.callfree.modules.event.StatusEvent;
import com.prinono.callfree.modules.main.SplashActivity;
import com.welveren.push.PushManager;
import com.welveren.firebase.credit.UserCreditInfo;
import com.welveren.firebase.push.CreditDialogActivity;
import com.welveren.firebase.push.PushData;
import com.welveren.firebase.push.PushNotifier;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final Object lock = new Object();

	@Override public void onMessageReceived(RemoteMessage remoteMessage) {

		if (remoteMessage == null) {
			return;
		}

		// A message that has a notification payload but an empty data map is dropped here, so
		// handleNotification2 always receives a non-empty map.
		Map<String, String> data = remoteMessage.getData();
		if (data == null || data.size() <= 0) {
			return;
		}

		RemoteMessage.Notification notification = remoteMessage.getNotification();

		// The twi_account_sid check runs before the notification check, so these messages go to
		// PushManager whether or not they carry a notification.
		if (data.containsKey("twi_account_sid")) {
			PushManager pm = PushManager.getInstance();
			if (pm != null) {
				pm.handlePushData(data);
			}
		} else if (notification == null) {
			// data-only message
			handleMessage2(remoteMessage);
		} else {
			// message carrying a notification payload
			handleNotification2(remoteMessage);
		}
	}

	/**
	 * Logs the message envelope and every data entry, then acts only when msg_type is in_sms or
	 * in_im; any other type is logged and ignored.
	 */
	private void handleMessage2(RemoteMessage remoteMessage) {
		Log.v("FBMessagingService", "handleMessage() --> Enter");

		Map<String, String> data = remoteMessage.getData();

		String msgType = remoteMessage.getMessageType();
		String collapseKey = remoteMessage.getCollapseKey();
		String from = remoteMessage.getFrom();
		String messageId = remoteMessage.getMessageId();
		String to = remoteMessage.getTo();
		long sendTime = remoteMessage.getSentTime();
		int ttl = remoteMessage.getTtl();

		Log.v("FBMessagingService", "  getMessageType " + msgType + " getCollapseKey " + collapseKey + " getFrom " + from + " getMessageId " + messageId + " getTo " + to + " getSentTime " + sendTime + " getTtl " + ttl);

		StringBuilder sb = new StringBuilder();

		if (data != null) {
			for (String k : (Set<String>) data.keySet()) {
				sb.append(" Key: ").append(k);
				sb.append(" value: ").append(data.get(k));
				sb.append(" ; ");
			}
		}

		Log.v("FBMessagingService", " map data: " + sb);

		String body = (String) data.get("body");
		String from2 = (String) data.get("fromNum");
		String to2 = (String) data.get("toNUm");
		String time2 = (String) data.get("time");

		String type = (String) data.get("msg_type");
		Log.v("FBMessagingService", " msg_type: " + type);

		// Putting the constant first means a missing msg_type (null) matches nothing instead of
		// throwing.
		if ("in_sms".equals(type) || "in_im".equals(type)) {
			MessageHandler.handleIncoming(this, data);
		}

		Log.v("FBMessagingService", "handleMessage() --> Exit");
	}

	/**
	 * Each recognised msg_type builds its own output; an unrecognised or missing type falls
	 * through to the exit log.
	 */
	private void handleNotification2(RemoteMessage remoteMessage) {
		Log.v("FBMessagingService", "handleNotification() --> Enter");

		Map<String, String> data = remoteMessage.getData();

		String type = data.get("msg_type");
		String body2 = "";
		if ("notify_recycle_num".equals(type)) {
			body2 = getString(R.string.noti_body_pretext_recycle_num);

			Map<String, String> item = new HashMap<String, String>();
			item.put("msg_type", "notify_recycle_num");
			item.put("body", body2);

			MessageHandler.postNotice(getApplicationContext(), item);
		} else if ("notify_week_fee".equals(type)) {
			// numperweek is passed as the format argument of the localized string; if the key is
			// absent, null is what gets passed.
			String numperweek = (String) data.get("numperweek");
			body2 = getString(R.string.noti_body_pretext_mon_fee, numperweek);

			Map<String, String> item = new HashMap<String, String>();
			item.put("msg_type", "notify_week_fee");
			item.put("body", body2);
			MessageHandler.postNotice(getApplicationContext(), item);
		} else if ("upgrade".equals(type)) {
			// PushData is filled from the data map, and any key missing from the message leaves
			// its field null. The last argument to showNotification is 0 here, 1 for recommend_app
			// and 2 for theme.
			PushData pd = new PushData();
			pd.title = data.get(PushData.KEY_TITLE);
			pd.content = data.get(PushData.KEY_CONTENT);
			pd.url = data.get(PushData.KEY_URL);
			pd.icon = data.get(PushData.KEY_ICON);
			pd.id = data.get(PushData.KEY_ID);
			pd.button = data.get(PushData.KEY_BUTTON);
			pd.label = data.get(PushData.KEY_LABEL);

			Log.d("FBMessagingService", "push data : " + pd.toString());

			PushNotifier.showNotification(this, pd, 0);
		} else if ("recommend_app".equals(type)) {
			PushData pd = new PushData();
			pd.title = data.get(PushData.KEY_TITLE);
			pd.content = data.get(PushData.KEY_CONTENT);
			pd.url = data.get(PushData.KEY_URL);
			pd.icon = data.get(PushData.KEY_ICON);
			pd.id = data.get(PushData.KEY_ID);

			PushNotifier.showNotification(this, pd, 1);
		} else if ("theme".equals(type)) {
			PushData pd = new PushData();
			pd.image = data.get(PushData.KEY_IMAGE);
			pd.url = data.get(PushData.KEY_URL);
			pd.icon = data.get(PushData.KEY_ICON);

			PushNotifier.showNotification(this, pd, 2);
		} else if ("invite_reward".equals(type)) {
			// The credit passed to the dialog stays 0, so the dialog's onDestroy starts no credit
			// service and the dialog only shows the title and content.
			String title = data.get("push_credit_title");
			String content = data.get("push_credit_content");
			String rewardStr = data.get("push_credit_dollar");
			String questionStr = data.get("invite_quantity");
			String unitStr = data.get("invite_credit");

			double credit = 0;
			try {
				org.greenrobot.eventbus.EventBus.getDefault().post(new StatusEvent(0));

				Intent item = CreditDialogActivity.createIntent(this, title, content, credit);
				// NEW_TASK is needed because a Service, not an Activity, starts this activity.
				item.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(item);
			} catch (NumberFormatException nfe) {
				Log.w("FBMessagingService", "parse credit failed. " + nfe.getMessage());
			}

			{
				// This notice is posted after the dialog step whatever its outcome, with the push
				// content as its body.
				Map<String, String> item = new HashMap<String, String>();
				item.put("msg_type", "notify_got_credit");
				item.put("body", content);

				MessageHandler.postNotice(getApplicationContext(), item);
			}

			{
				UserCreditInfo uci = UserCreditInfo.getInstance();
				// Without a user id, the stored credit fields are left untouched and no refresh or
				// sync event is posted; this return also skips the exit log.
				if (uci == null || TextUtils.isEmpty(uci.getUserId())) {
					return;
				}
				uci.setDollar(rewardStr);
				uci.setInviteQuantity(questionStr);
				uci.setInviteCredit(unitStr);

				// The events are posted after the setters, so listeners see the new values; the
				// AccountSyncEvent of type 1 targets the same user id.
				org.greenrobot.eventbus.EventBus.getDefault().post(new RefreshEvent());

				AccountSyncEvent event = new AccountSyncEvent(uci.getUserId());
				event.setType(1);
				org.greenrobot.eventbus.EventBus.getDefault().post(event);
			}
		} else if ("credit".equals(type)) {

			String title = data.get("push_credit_title");
			String content = data.get("push_credit_content");
			String creditStr = data.get("push_credit_credit");
			double credit = 0;
			try {
				// An empty or missing push_credit_credit leaves credit at 0, which the dialog
				// treats as nothing to grant. A malformed value throws before any activity starts
				// and is caught below.
				if (!TextUtils.isEmpty(creditStr)) {
					credit = Double.parseDouble(creditStr);
				}
				// While SplashActivity is running, the credit goes to it as the original string
				// with action_push_credit set, instead of the parsed double that the dialog takes.
				if (ActivityUtils.isActivityRunning(this, SplashActivity.class.getName())) {
					Intent item = new Intent(this, SplashActivity.class);
					item.putExtra("push_credit_title", title);
					item.putExtra("push_credit_content", content);
					item.putExtra("push_credit_credit", creditStr);
					item.putExtra("action_push_credit", true);
					item.putExtra("msg_type", "credit");
					item.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(item);
				} else {
					Intent item = CreditDialogActivity.createIntent(this, title, content, credit);
					item.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(item);
				}
			} catch (NumberFormatException nfe) {
				Log.w("FBMessagingService", "parse credit failed. " + nfe.getMessage());
			}
		}

		Log.v("FBMessagingService", "handleNotification() --> Exit");
	}
}
