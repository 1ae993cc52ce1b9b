package telephony;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import app.data.SqliteWrapper;

/**
 * Folder constants and helpers for the app's own SMS provider (content://com.prinono.callfree.sms),
 * laid out like the platform's Telephony.Sms contract.
 */
public final class OutboxManager {
    public static final Uri BASE_URI = Uri.parse("content://com.prinono.callfree.sms");
    public static final Uri CONTENT_URI = BASE_URI;

    public static final class Inbox {
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, "inbox");
    }

    public static final class Outbox {
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, "outbox");
    }

    public static final class MessageExtractor {
        /**
         * Returns the PDUs of a platform SMS intent, or null when the intent carries none (as the
         * SMS_DELIVER intents built from server pushes do).
         */
        public static SmsMessage[] getMessages(Intent intent) {
            if (intent == null || intent.getExtras() == null || !intent.getExtras().containsKey("pdus")) {
                return null;
            }
            return Telephony.Sms.Intents.getMessagesFromIntent(intent);
        }
    }

    /** True for the folders of outgoing messages: sent, outbox, failed and queued. */
    public static boolean isOutboxType(int boxType) {
        return boxType == Telephony.Sms.MESSAGE_TYPE_SENT
                || boxType == Telephony.Sms.MESSAGE_TYPE_OUTBOX
                || boxType == Telephony.Sms.MESSAGE_TYPE_FAILED
                || boxType == Telephony.Sms.MESSAGE_TYPE_QUEUED;
    }

    /**
     * Moves the message at uri to folder (1 inbox ... 6 queued) and stores the error code. Sent and
     * outbox rows become read, failed and queued rows unread. msgType is not stored. Returns true
     * when exactly one row changed.
     */
    public static boolean moveMessage(Context context, Uri uri, int folder, String msgType, int error) {
        if (uri == null) {
            return false;
        }
        ContentValues values = new ContentValues(3);
        switch (folder) {
            case Telephony.Sms.MESSAGE_TYPE_INBOX:
            case Telephony.Sms.MESSAGE_TYPE_DRAFT:
                break;
            case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
            case Telephony.Sms.MESSAGE_TYPE_SENT:
                values.put("read", 1);
                break;
            case Telephony.Sms.MESSAGE_TYPE_FAILED:
            case Telephony.Sms.MESSAGE_TYPE_QUEUED:
                values.put("read", 0);
                break;
            default:
                return false;
        }
        values.put("type", folder);
        values.put("error_code", error);
        return 1 == SqliteWrapper.update(context, context.getContentResolver(), uri, values, null, null);
    }

    public static boolean moveMessageToFolder(Context context, Uri uri, int folder, String msgType, int error) {
        return moveMessage(context, uri, folder, msgType, error);
    }
}
