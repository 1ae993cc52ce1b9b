/*
 * Receives broadcasts from a wearable notification action and turns the reply text entered there
 * into a quick reply for an SMS thread, handed to SmsPopupUtilsService through
 * PopupWakefulService. Two other actions switch this reply path on or off by setting an instance
 * flag.
 */
package com.prinono.callfree.modules.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.RemoteInput;
import android.text.TextUtils;

import call.free.international.phone.callfree.module.message.popup.PopupWakefulService;
import call.free.international.phone.callfree.module.message.popup.SmsPopupUtilsService;

public class WearActionReceiver extends BroadcastReceiver {

	/**
	 * Gates the reply path. It starts true and is changed only by the enable and disable actions
	 * handled in onReceive.
	 */
	private boolean messagesEnabled = true;

	/**
	 * Returns without sending when the text is null or empty, or when no thread id came with the
	 * intent, which onReceive reports as -1.
	 */
	private void sendQuickReply(Context aContext, String aQuickReplyText, long threadID) {
		if (TextUtils.isEmpty(aQuickReplyText) || threadID == -1) {
			return;
		}

		Context appContext = aContext.getApplicationContext();
		Intent quickReplyIntent = new Intent(appContext, SmsPopupUtilsService.class);
		quickReplyIntent.setAction("com.prinono.callfree.ACTION_QUICK_REPLY");
		quickReplyIntent.putExtra("com.prinono.callfree.EXTRAS_QUICKREPLY", aQuickReplyText);
		quickReplyIntent.putExtra("com.prinono.callfree.EXTRAS_THREAD_ID", threadID);
		PopupWakefulService.sendWakefulIntent(appContext, quickReplyIntent);
	}

	@Override
	public void onReceive(Context context, Intent aIntent) {
		if (aIntent.getAction().equals("com.prinono.callfree.modules.wear.notifications.ACTION_WEAR")) {
			if (messagesEnabled) {
				// Text the user replied with on the watch
				Bundle remoteInput = RemoteInput.getResultsFromIntent(aIntent);
				CharSequence reply = remoteInput != null
						? remoteInput.getCharSequence("com.prinono.callfree.modules.wear.notifications.QUICK_REPLY")
						: null;
				String input = reply != null ? reply.toString() : null;

				// A missing thread id defaults to -1, which sendQuickReply treats as no thread, so
				// the reply is dropped.
				long threadID = aIntent.getLongExtra("com.prinono.callfree.modules.wear.notifications.EXTRA_THREAD_ID", -1L);
				
				sendQuickReply(context, input, threadID);
			}
		}
		else if (aIntent.getAction().equals("com.prinono.callfree.modules.wear.notifications.ACTION_WEAR_ENABLE_MESSAGES")) {
			messagesEnabled = true;
		}
		else if (aIntent.getAction().equals("com.prinono.callfree.modules.wear.notifications.ACTION_WEAR_DISABLE_MESSAGES")) {
			messagesEnabled = false;
		}
	}
}
