/*
 * Holds one received SMS or MMS with its sender's contact details, and carries it between screens
 * as a Bundle. It is built either from a Bundle written by toBundle, or from raw message fields,
 * in which case the sender is matched against contacts by phone number and then by email. Thread
 * and message ids are resolved lazily through SmsMmsProvider, with 0 meaning not yet known. Those
 * ids then drive marking read, deleting and replying, while forward and toIntent hand the message
 * to the compose and popup screens.
 */
package app.message.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.popup.SmsPopupActivity;
import call.free.international.phone.callfree.module.message.transaction.QueuedSmsSender;
import call.free.international.phone.callfree.module.message.transaction.SmsSender;
import call.free.international.phone.callfree.module.user.User;

public class IncomingMessage {
    private Context context;
    private String body = null;
    private String contactId = null;
    private String contactLookup = null;
    private String contactName = null;
    private boolean emailGateway = false;
    private String fromAddress = null;
    private SmsMessage.MessageClass messageClass = null;
    /**
     * 0 selects the SMS URIs and 1 the MMS ones in SmsMmsProvider; any other value makes delete
     * and mark-read do nothing.
     */
    private int messageType = 0;
    /**
     * 0 means not yet resolved; loadMessageId queries for it on demand.
     */
    private long messageId = 0;
    /**
     * Starts as true, but the Bundle constructor overwrites it with false when the key is absent.
     */
    private boolean notify = true;
    private String pendingText = "";
    /**
     * 0 means not yet resolved; loadThreadId looks it up from fromAddress.
     */
    private long threadId = 0;
    private long timestamp = 0;
    private int unreadCount = 0;
    private int reminderCount = 0;

    /**
     * Restores the state written by toBundle using the same keys. Missing strings become null, a
     * missing unread count becomes 1, and missing ids become 0 so they are resolved lazily later.
     */
    public IncomingMessage(Context context, Bundle type) {
        this.context = context;
        this.fromAddress = type.getString("com.prinono.callfree.EXTRAS_FROM_ADDRESS");
        this.body = type.getString("com.prinono.callfree.EXTRAS_MESSAGE_BODY");
        this.timestamp = type.getLong("com.prinono.callfree.EXTRAS_TIMESTAMP");
        this.contactId = type.getString("com.prinono.callfree.EXTRAS_CONTACT_ID");
        this.contactLookup = type.getString("com.prinono.callfree.EXTRAS_CONTACT_LOOKUP");
        this.contactName = type.getString("com.prinono.callfree.EXTRAS_CONTACT_NAME");
        this.unreadCount = type.getInt("com.prinono.callfree.EXTRAS_UNREAD_COUNT", 1);
        this.threadId = type.getLong("com.prinono.callfree.EXTRAS_THREAD_ID", 0);
        this.messageType = type.getInt("com.prinono.callfree.EXTRAS_MESSAGE_TYPE", 0);
        this.notify = type.getBoolean("com.prinono.callfree.EXTRAS_NOTIFY", false);
        this.reminderCount = type.getInt("com.prinono.callfree.EXTRAS_REMINDER_COUNT", 0);
        this.messageId = type.getLong("com.prinono.callfree.EXTRAS_MESSAGE_ID", 0);
        this.emailGateway = type.getBoolean("com.prinono.callfree.EXTRAS_EMAIL_GATEWAY", false);
    }

    public void delete() {
        // Goes through getMessageId so the id is resolved first; the provider ignores the call if
        // it still comes out as 0.
        SmsMmsProvider.deleteMessage(this.context, getMessageId(), this.threadId, this.messageType);
    }

    /**
     * Opens a new message in the compose screen with this body (as "sms_body").
     */
    public void forward() {
        Intent intent = ComposeMessageActivity.createIntent(this.context, 0);
        intent.setFlags(268435456);
        // These extras ask the compose screen to finish after sending and mark the draft as
        // forwarded.
        intent.putExtra("exit_on_sent", true);
        intent.putExtra("forwarded_message", true);
        intent.putExtra("sms_body", this.body);
        this.context.startActivity(intent);
    }

    public String getFromAddress() {
        return this.fromAddress;
    }

    public String getContactName() {
        return this.contactName;
    }

    public String getBody() {
        return this.body;
    }

    /**
     * Triggers a provider lookup while the id is still 0, so this getter can run queries.
     */
    public long getMessageId() {
        loadMessageId();
        return this.messageId;
    }

    public Intent toIntent() {
        Intent intent = new Intent(this.context, SmsPopupActivity.class);
        intent.setFlags(276824064);
        // Packs every field through toBundle, so the popup screen can rebuild this object with the
        // Bundle constructor.
        intent.putExtras(toBundle());
        return intent;
    }

    public long getThreadId() {
        return this.threadId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void loadMessageId() {
        // Runs only while the id is 0; if no unread match is found it stays 0, and the next call
        // queries again.
        if (this.messageId == 0) {
            // The thread must be known first, because findUnreadMessageId returns 0 for a thread
            // id of 0 or less.
            if (this.threadId == 0) {
                loadThreadId();
            }
            this.messageId = SmsMmsProvider.findUnreadMessageId(this.context, this.threadId, this.timestamp, this.body, this.messageType);
        }
    }

    public void loadThreadId() {
        if (this.threadId == 0) {
            // The provider returns 0 when the address is null, the contacts permission is missing
            // or no thread exists.
            this.threadId = SmsMmsProvider.findThreadId(this.context, this.fromAddress);
        }
    }

    public boolean sendReply(String text) {
        // Marks the incoming message read before the reply is queued.
        markRead();
        // Uses the stored thread id without loading it, so it may be 0. The last argument is 0
        // when the user has no number and 4 otherwise.
        SmsSender sender = new QueuedSmsSender(this.context, new String[]{this.fromAddress}, text, getThreadId(), TextUtils.isEmpty(User.getInstance().getNumber()) ? 0 : 4);
        try {
            sender.send(this.threadId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void markRead() {
        loadMessageId();
        // The provider does nothing if the id stays 0 or the type is neither 0 nor 1.
        SmsMmsProvider.markSmsRead(this.context, this.messageId, this.messageType);
    }

    public void markThreadRead() {
        // Resolves the thread first, because markConversationRead skips ids of 0 or less.
        loadThreadId();
        SmsMmsProvider.markConversationRead(this.context, this.threadId);
    }

    /**
     * Writes every field under the keys the Bundle constructor reads, so the two round-trip. Ids
     * are written as currently loaded, possibly 0.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.prinono.callfree.EXTRAS_FROM_ADDRESS", this.fromAddress);
        bundle.putString("com.prinono.callfree.EXTRAS_MESSAGE_BODY", this.body);
        bundle.putLong("com.prinono.callfree.EXTRAS_TIMESTAMP", this.timestamp);
        bundle.putString("com.prinono.callfree.EXTRAS_CONTACT_ID", this.contactId);
        bundle.putString("com.prinono.callfree.EXTRAS_CONTACT_LOOKUP", this.contactLookup);
        bundle.putString("com.prinono.callfree.EXTRAS_CONTACT_NAME", this.contactName);
        bundle.putInt("com.prinono.callfree.EXTRAS_UNREAD_COUNT", this.unreadCount);
        bundle.putLong("com.prinono.callfree.EXTRAS_THREAD_ID", this.threadId);
        bundle.putInt("com.prinono.callfree.EXTRAS_MESSAGE_TYPE", this.messageType);
        bundle.putBoolean("com.prinono.callfree.EXTRAS_NOTIFY", this.notify);
        bundle.putInt("com.prinono.callfree.EXTRAS_REMINDER_COUNT", this.reminderCount);
        bundle.putLong("com.prinono.callfree.EXTRAS_MESSAGE_ID", this.messageId);
        bundle.putBoolean("com.prinono.callfree.EXTRAS_EMAIL_GATEWAY", this.emailGateway);
        return bundle;
    }

    /**
     * Builds a message from raw fields and looks up the sender's contact. The display name starts
     * as the formatted number and is replaced only on a contact match.
     */
    public IncomingMessage(Context context, long messageId, long threadId, long timestamp, String fromAddress, String body, int unreadCount, int messageType) {
        this.context = context;
        this.messageId = messageId;
        this.threadId = threadId;
        this.timestamp = timestamp;
        this.body = body;
        this.unreadCount = unreadCount;
        this.messageType = messageType;
        this.fromAddress = fromAddress;
        this.emailGateway = false;
        this.contactName = PhoneNumberUtils.formatNumber(fromAddress);
        // The phone lookup comes first. The email lookup runs only when no phone contact matched,
        // and emailGateway becomes true only if that email lookup succeeds.
        SmsMmsProvider.ContactInfo contactInfo = SmsMmsProvider.findContactByPhone(this.context, this.fromAddress);
        if (contactInfo == null) {/* 邮箱地址 */
            contactInfo = SmsMmsProvider.findContactByEmail(this.context, this.fromAddress);
            if (contactInfo != null) {
                this.emailGateway = true;
            }
        }
        // With no match, contactId and contactLookup stay null.
        if (contactInfo != null) {
            this.contactId = contactInfo.contactId;
            this.contactLookup = contactInfo.lookupKey;
            this.contactName = contactInfo.displayName;
        }
    }
}
