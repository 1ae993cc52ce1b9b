/*
 * Performs popup actions on the wakeful service's worker thread, chosen by the intent's action.
 * Mark-read, delete and forward rebuild an IncomingMessage from the intent extras and call the
 * matching method. Quick reply loads the conversation for the thread id extra, sends the text to
 * its first recipient, then broadcasts the hide action so the popup drops its active page, and
 * cancels notification 123. The update-notification and sync-names actions do nothing, and
 * unrecognised actions are ignored.
 */
package call.free.international.phone.callfree.module.message.popup;

import android.app.NotificationManager;
import android.content.Intent;

import app.messaging.Contact;
import messaging.Conversation;
import app.messaging.RecipientList;
import app.message.model.IncomingMessage;

/**
 * Background service that handles the popup tasks on a worker thread:
 * QuickReply
 * Mark as read 
 * Delete
 * Forward
 */
public class SmsPopupUtilsService extends PopupWakefulService {

	public SmsPopupUtilsService() {
		super(SERVICE_NAME);
	}

	/**
	 * Static, so it is initialised when the class loads, before the constructor passes it on as
	 * the worker thread name.
	 */
	private static final String SERVICE_NAME = SmsPopupUtilsService.class.getCanonicalName();


	@Override
	protected void handleWakefulIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.prinono.callfree.ACTION_MARK_THREAD_READ".equals(action)) {
			IncomingMessage message = new IncomingMessage(this, intent.getExtras());
			message.markThreadRead();
		} else if ("com.prinono.callfree.ACTION_MARK_MESSAGE_READ".equals(action)) {
			IncomingMessage message = new IncomingMessage(this, intent.getExtras());
			message.markRead();
		} else if ("com.prinono.callfree.ACTION_DELETE_MESSAGE".equals(action)) {
			IncomingMessage message = new IncomingMessage(this, intent.getExtras());
			message.delete();
		} else if ("com.prinono.callfree.ACTION_QUICK_REPLY".equals(action)) {
			// A missing thread id reads as -1, and then nothing is sent and no hide broadcast goes
			// out, so the popup keeps its page.
			long id = intent.getLongExtra("com.prinono.callfree.EXTRAS_THREAD_ID", -1);
			if (-1L != id) {
				Conversation con = Conversation.loadConversation(getApplicationContext(), id, true);
				RecipientList recpList = con.getRecipients();
				// Only the first recipient gets the reply; the thread is marked read before the
				// name check, so a recipient without a name leaves it read with nothing sent.
				if (recpList.size() > 0) {
					Contact contact = recpList.get(0);
					String name = contact.getName();
					con.setRead(true);
					if (name != null) {
						// The outgoing message uses -1 as its message id, with the conversation's
						// thread id and date and the recipient's number.
						IncomingMessage msg = new IncomingMessage(getApplicationContext(), -1L, con.getThreadId(), con.getDate(), contact.getNumber(), null, 0, 0);
						msg.sendReply(intent.getStringExtra("com.prinono.callfree.EXTRAS_QUICKREPLY"));
						sendBroadcast(new Intent("call.free.international.phone.callfree.module.message.popup.hide"));
						NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
						nm.cancel(123);
					}
				}
			}

		} else if ("com.prinono.callfree.ACTION_UPDATE_NOTIFICATION".equals(action)) {
			// Nothing to do

		} else if ("com.prinono.callfree.ACTION_SYNC_CONTACT_NAMES".equals(action)) {
			// Nothing to do

		} else if ("com.prinono.callfree.ACTION_FORWARD".equals(action)) {
			IncomingMessage message = new IncomingMessage(this, intent.getExtras());
			message.forward();
		}
	}
}
