/*
 * Holds one message row for a message list, built either bare from an id and box type or read from
 * a cursor through the given column indexes. The cursor constructor accepts only the type "sms".
 * It maps the status column to a DeliveryStatus, builds the message URI and fills the address,
 * body, date, lock and error fields. isFailed, isOutgoing, isPending and isOtherBox compare
 * boxType with the Telephony box constants and give a fixed answer for non-SMS types. The snippet
 * cache is cleared whenever the pending state changes between calls to getSnippet.
 */
package app.messaging;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;

import app.calllog.CallLogException;
import app.conversation.ui.MessageCursorAdapter;
import call.free.international.phone.call.R;
import telephony.OutboxManager;
import util.DateFormatter;

import java.util.regex.Pattern;

public class SmsMessage2 {
    public final String type;

    public long date;
    public String dateText;

    public Uri uri;
    public String address;
    public final int boxType;

    public String contact;
    
    public String body;
    public String subject;

    public boolean read;

    public int slotId;

    public int errorCode;
    
    public int threadId;
    
    public boolean cachedFlag;
    
    public boolean secure;
    public int flags;
    
    public boolean enabled = true;

    public enum DeliveryStatus { NONE, INFO, FAILED, PENDING, RECEIVED }
    public DeliveryStatus deliveryStatus;

    public final long messageId;
    
    public final Context context;

    public Cursor cursor;
    public Pattern addressPattern;
    public MessageCursorAdapter.ColumnIndexes columns;

    public CharSequence cachedText;

    public boolean selected;
    public boolean locked;

    public SmsMessage2(Context context, String type, long messageId, int boxType) {
        this.context = context;
        this.type = type;
        this.messageId = messageId;
        this.boxType = boxType;
    }

    /**
     * Reads an SMS message from the cursor; any other type is rejected.
     */
    public SmsMessage2(
    		Context context, String type, Cursor cursor,
            MessageCursorAdapter.ColumnIndexes columns, Pattern addressPattern
    ) throws CallLogException {
        this.context = context;

        messageId = cursor.getLong(columns.idColumn);

        this.addressPattern = addressPattern;
        this.type = type;
        this.cursor = cursor;
        this.columns = columns;

        if ("sms".equals(type)) {
            read = false;
            long status = cursor.getLong(columns.statusColumn);
            // Checks run from the highest threshold down. -1 means no status, 64 (STATUS_FAILED)
            // or above is FAILED, 32 (STATUS_PENDING) to 63 is PENDING, and anything else, such as
            // 0, is RECEIVED.
            if (status == -1) {
                deliveryStatus = DeliveryStatus.NONE;
            } else if (status >= android.provider.Telephony.Sms.STATUS_FAILED) {
                deliveryStatus = DeliveryStatus.FAILED;
            } else if (status >= android.provider.Telephony.Sms.STATUS_PENDING) {
                deliveryStatus = DeliveryStatus.PENDING;
            } else {
                deliveryStatus = DeliveryStatus.RECEIVED;
            }
            // The row's id is appended to OutboxManager.CONTENT_URI, so id 42 yields that URI
            // followed by /42.
            uri = ContentUris.withAppendedId(OutboxManager.CONTENT_URI, messageId);
            // The final boxType is assigned only here, because the other branch throws instead.
            boxType = cursor.getInt(columns.typeColumn);

            address = cursor.getString(columns.addressColumn);

            // Rows in an outgoing box show the localized self label; all others show the number of
            // a Contact created from the address without normalizing.
            if (OutboxManager.isOutboxType(boxType)) {
                contact = context.getString(R.string.messagelist_sender_self);
            } else {
                final Contact recipient = Contact.create(address, false);
                contact = recipient.getNumber();
            }

            body = cursor.getString(columns.bodyColumn);

            date = cursor.getLong(columns.dateColumn);
            // A zero or negative date leaves dateText null.
            if (date > 0) {
                this.dateText = DateFormatter.formatDate(context, date, true);
            }

            isOutgoing();

            // Any non-zero value in the locked column marks the message secure.
            secure = !(cursor.getInt(columns.lockedColumn) == 0);

            errorCode = cursor.getInt(columns.errorCodeColumn);

            threadId = cursor.getInt(columns.smsTypeColumn);
            flags = cursor.getInt(columns.smsSubTypeColumn);
        } else {
            throw new CallLogException("Unknown type of the message: " + type);
        }
    }

    public int getBoxType() {
        return boxType;
    }

    /** True if this is an SMS message. */
    public boolean isSms() {
        return type.equals("sms");
    }

    /**
     * Returns the cached snippet; it is dropped when the pending state changes.
     */
    public CharSequence getSnippet() {
        // cachedFlag starts false. On a pending message, the first call therefore clears any text
        // set earlier with setSnippet and returns null.
        final boolean isPending = isPending();

        if (isPending != cachedFlag) {
            cachedFlag = isPending;
            cachedText = null;
        }

        return cachedText;
    }

    public synchronized boolean isSelected() {
        return selected;
    }

    public boolean isFailed() {
        return isSms() && boxType == Sms.MESSAGE_TYPE_FAILED;
    }

    /**
     * Returns true unless this is an SMS in the inbox or of type "all"
     */
    public boolean isOtherBox() {
    	boolean isOther = false;
    	if (isSms()) {
    		// Only SMS rows in the inbox or "all" box count as not other; any non-SMS type returns
    		// true.
    		isOther = boxType == Sms.MESSAGE_TYPE_INBOX || boxType == Sms.MESSAGE_TYPE_ALL; 
    	}
        return !isOther;
    }

    public boolean isOutgoing() {
		boolean result = false;
		if (isSms()) {
			// Failed, outbox and queued boxes count as outgoing; sent messages do not.
			result = boxType == Sms.MESSAGE_TYPE_FAILED || boxType == Sms.MESSAGE_TYPE_OUTBOX || 
					boxType == Sms.MESSAGE_TYPE_QUEUED;
		}
		return result;
    }

    /** True when the other party is not one of the system contacts. */
    public boolean isStranger() {
        return !Contact.get(address, false).existsInContacts();
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** True for outgoing messages that have not failed */
    public boolean isPending() {
        // Failed is one of the outgoing boxes, so this leaves only outbox and queued SMS.
        return    !isFailed()
               && isOutgoing();
    }

    /** Sets the contents of the cached snippet */
    public void setSnippet(CharSequence text) {
        cachedText = text;
    }

    public synchronized void setSelected(boolean value) {
        selected = value;
    }

    public synchronized void setLocked(boolean value) {
        locked = value;
    }

    public synchronized void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    public String toString() {
        return "type: " + type + " box: " + boxType + " uri: " + 
        uri + " address: " + address + " contact: " + contact + " read: " + 
               read + " delivery status: " + deliveryStatus;
    }
}
