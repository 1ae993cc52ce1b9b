/*
 * Runs popup actions in the background by matching the intent action against fixed action strings.
 * Thread-read, message-read, delete and forward each rebuild a PopupMessageData from the extras
 * and call the matching method. Quick reply instead loads the conversation by thread id, replies
 * to its first recipient, marks the conversation read, broadcasts the hide action to the popup and
 * cancels notification 123. Work runs on the IntentService worker thread while the
 * WakefulIntentService wake lock is held.
 */
package com.prinono.callfree.modules.msg.popup;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.prinono.callfree.modules.msg.data.ContactInfo;
import com.prinono.callfree.modules.msg.data.Conversation;

import java.util.ArrayList;

public class SmsPopupUtilsService extends WakefulIntentService {

	// The service name
	private final static String serviceName = SmsPopupUtilsService.class.getName();

	public SmsPopupUtilsService() {
		super(serviceName);
	}

	@Override
	protected void handleIntent(Intent intent) {
		String action = intent.getAction();

		if ("com.prinono.callfree.ACTION_MARK_THREAD_READ".equals(action)) {
			new PopupMessageData(this, intent.getExtras()).markThreadRead();

		} else if ("com.prinono.callfree.ACTION_MARK_MESSAGE_READ".equals(action)) {
			new PopupMessageData(this, intent.getExtras()).markMessageRead();

		} else if ("com.prinono.callfree.ACTION_DELETE_MESSAGE".equals(action)) {
			new PopupMessageData(this, intent.getExtras()).delete();

		} else if ("com.prinono.callfree.ACTION_QUICK_REPLY".equals(action)) {
			// -1 stands for a missing thread id, and in that case nothing happens.
			long conversationID = intent.getLongExtra("com.prinono.callfree.EXTRAS_THREAD_ID", -1);
			if (conversationID != -1) {
				Conversation conversation = Conversation.get(
						getApplicationContext(), conversationID, true);
				ArrayList<ContactInfo> contacts = conversation.getRecipients();
				// Only the first recipient's number gets the reply; an empty recipient list or a
				// null number skips the send, the broadcast and the cancel.
				if (contacts.size() > 0) {
					String contact = contacts.get(0).getNumber();
					conversation.markAsRead(true);
					if (contact != null) {
						new PopupMessageData(getApplicationContext(), -1, conversation.getThreadId(),
								conversation.getDate(), contact, null, 0, 0).sendReply(intent.getStringExtra("com.prinono.callfree.EXTRAS_QUICKREPLY"));
						// Lets a visible popup drop its current page after the reply.
						Intent sendHideIntent = new Intent("com.prinono.callfree.modules.msg.popup.hide");
						sendBroadcast(sendHideIntent);
						NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(
								Context.NOTIFICATION_SERVICE);
						nm.cancel(123);
					}
				}
			}
		} else if ("com.prinono.callfree.ACTION_SYNC_CONTACT_NAMES".equals(action)) {
			// nothing to do
		} else if ("com.prinono.callfree.ACTION_FORWARD".equals(action)) {
			new PopupMessageData(this, intent.getExtras()).forward();
		}
	}
}
