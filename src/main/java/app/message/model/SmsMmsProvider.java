/*
 * Static helpers that query and update the app's conversation, SMS and MMS content providers and
 * the system contacts provider. IncomingMessage calls them to resolve a sender's thread id and to
 * find the newest unread message matching a body. It also calls them to mark a message or a whole
 * thread read, to delete a message and to map an address to a contact. Most failures come back as
 * 0, null or a silent no-op rather than an exception. Message type 0 selects the SMS URIs and 1
 * the MMS ones.
 */
package app.message.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import call.free.international.phone.callfree.tools.LogUtils;
import permission.PermissionUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SmsMmsProvider {
    /**
     * Tag passed to LogUtils for warnings from the lookups.
     */
    private static final String logTag = "a";
    public static final Uri convBaseUri = Uri.parse("content://com.prinono.callfree.conv/");
    /**
     * Queried with a recipient parameter to get a thread id; see findThreadId.
     */
    public static final Uri threadIdUri = Uri.withAppendedPath(convBaseUri, "threadID");
    public static final Uri conversationsUri = Uri.withAppendedPath(convBaseUri, "conversations");
    public static final Uri smsBaseUri = Uri.parse("content://com.prinono.callfree.sms");
    public static final Uri smsInboxUri = Uri.withAppendedPath(smsBaseUri, "inbox");
    public static final Uri mmsBaseUri = Uri.parse("content://tf_mms");
    public static final Uri mmsInboxUri = Uri.withAppendedPath(mmsBaseUri, "inbox");
    /**
     * Matches a display-name form: group 1 is the quoted or bare name, and group 2 is the address
     * inside the angle brackets.
     */
    public static final Pattern nameAddressPattern = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    public static void deleteMessage(Context context, long id, long threadId, int messageType) {
        // Ids of 0 or less are ignored.
        if (id > 0) {
            // Marks the message read before removing it.
            markSmsRead(context, id, messageType);
            Uri uri = null;
            if (1 == messageType) {
                // MMS rows are deleted under the base MMS URI, while markSmsRead addresses them
                // under the MMS inbox URI.
                uri = Uri.withAppendedPath(mmsBaseUri, String.valueOf(id));
            } else if (messageType == 0) {
                uri = Uri.withAppendedPath(smsBaseUri, String.valueOf(id));
            } else {
                // Types other than 0 and 1 are skipped.
                return;
            }
            try {
                // Provider failures are swallowed, so callers cannot tell whether anything was
                // deleted.
                context.getContentResolver().delete(uri, null, null);
            } catch (Exception localException) {
            }
        }
    }

    /**
     * Returns the address inside angle brackets when the whole string matches nameAddressPattern,
     * otherwise the input unchanged; for "Name" <user@host> it yields user@host.
     */
    private static String extractAddress(String aAddress) {
        String s = aAddress;
        Matcher m = nameAddressPattern.matcher(aAddress);
        if (m.matches()) {
            s = m.group(2);
        }
        return s;
    }

    /**
     * Looks up a contact by email after stripping any display-name wrapper. Returns null for a
     * null address, a missing context, no read-contacts permission, no match or any exception.
     */
    public static ContactInfo findContactByEmail(Context context, String email) {
        Cursor cursor = null;
        ContactInfo contactInfo = null;
        String address;

        if (email == null) {
            return null;
        }

        try {
            address = extractAddress(email);
            // Without a context or the permission, the cursor stays null and the method returns
            // null.
            if (context != null && PermissionUtils.hasReadContactsPermission(context))
                cursor = context.getContentResolver().query(Uri.withAppendedPath(
                                ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                                Uri.encode(address)),
                        new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY}, null, null, null);
            // Only the first matching row is used.
            if (cursor != null && cursor.moveToFirst()) {
                String contactId = String.valueOf(cursor.getLong(0));
                String name = cursor.getString(1);
                String lookupKey = cursor.getString(2);
                contactInfo = new ContactInfo(contactId, lookupKey, name);
            }
        } catch (IllegalArgumentException ie) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactInfo;
    }

    /**
     * Same flow as findContactByEmail, but the number goes to the phone-lookup filter URI as-is,
     * without stripping any wrapper.
     */
    public static ContactInfo findContactByPhone(Context context, String phonenumber) {
        Cursor cursor = null;
        ContactInfo contactInfo = null;

        if (phonenumber == null) {
            return null;
        }

        try {
            if (context != null && PermissionUtils.hasReadContactsPermission(context))
                cursor = context.getContentResolver().query(Uri.withAppendedPath(
                                PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenumber)),
                        new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.LOOKUP_KEY},
                        null, null, null);
            // Checks the row count before moving to the first row; only that row is read.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String contactId = String.valueOf(cursor.getLong(0));
                String name = cursor.getString(1);
                String lookupKey = cursor.getString(2);
                contactInfo = new ContactInfo(contactId, lookupKey, name);
            }
        } catch (IllegalArgumentException ie) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return contactInfo;
    }

    /**
     * Sets read to 1 on a single message. Ids of 0 or less and types other than 0 or 1 are
     * ignored, and provider errors are swallowed.
     */
    public static void markSmsRead(Context context, long id, int messageType) {
        if (id > 0) {
            ContentValues localContentValues = new ContentValues(1);
            localContentValues.put("read", Integer.valueOf(1));
            Uri uri = null;
            if (1 == messageType) {
                // MMS rows are addressed under the inbox path, SMS rows under the base SMS URI.
                uri = Uri.withAppendedPath(mmsInboxUri, String.valueOf(id));
            } else if (0 == messageType) {
                uri = Uri.withAppendedPath(smsBaseUri, String.valueOf(id));
            } else {
                return;
            }
            ContentResolver crThread = context.getContentResolver();
            try {
                crThread.update(uri, localContentValues, null, null);
            } catch (Exception localException) {
            }
        }
    }

    /**
     * Marks a whole conversation read by updating its row under conversationsUri. Non-positive ids
     * are ignored and errors are swallowed.
     */
    public static void markConversationRead(Context context, long threadId) {
        if (threadId > 0) {
            ContentValues localContentValues = new ContentValues(1);
            localContentValues.put("read", Integer.valueOf(1));
            ContentResolver crThread = context.getContentResolver();
            try {
                crThread.update(ContentUris.withAppendedId(conversationsUri, threadId),
                        localContentValues, null, null);
            } catch (Exception localException) {
            }
        }
    }

    /**
     * Finds the newest unread message in a thread whose body matches exactly and returns its _id.
     * Returns 0 when the thread id is 0 or less, nothing matches, or the query throws one of the
     * caught exceptions.
     */
    public static long findUnreadMessageId(Context context, long threadId, long timestamp, String body, int messageType) {
        long ret = 0;
        Cursor cursor = null;
        String where;

        // A null body is matched as the empty string, and sqlEscapeString quotes the body and
        // escapes any quotes inside it for the clause.
        if (body == null) {
            body = "";
        }
        where = "body = " + DatabaseUtils.sqlEscapeString(body) + " and read=0";
        String[] SMS_PROJECTION = new String[]{"_id", "date", "thread_id", "body"};

        // This check comes after the clause is built, so nothing is queried for a thread id of 0
        // or less.
        if (threadId <= 0) {
            return ret;
        }
        // For MMS the date column is compared in seconds: a timestamp of 5000 ms adds " and date =
        // 5".
        if (1 == messageType) {
            where = where + " and date = " + timestamp / 1000;
        }
        try {
            // Rows come newest first, so the first row is the latest unread match.
            cursor = context.getContentResolver().query(ContentUris.withAppendedId(conversationsUri, threadId), SMS_PROJECTION, where, null, "date DESC");
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getLong(0);
            }
        } catch (UnsupportedOperationException e) {
            // Logged and treated as no match; an SQLiteException is dropped without a log.
            LogUtils.logWarning(logTag, "UnsupportedOperationException happens: " + e.getMessage());
        } catch (SQLiteException e) {
        } catch (IllegalArgumentException e) {
            LogUtils.logWarning(logTag, "IllegalArgumentException " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    /**
     * Asks the conversation provider for a recipient's thread id. Returns 0 for a null address, no
     * context, no read-contacts permission, no row or a caught provider error.
     */
    public static long findThreadId(Context context, String phoneNumber) {
        if (phoneNumber == null) {
            return 0;
        }
        long threadId = 0;
        Uri.Builder builder = threadIdUri.buildUpon();
        // The number is sent as the recipient query parameter rather than in the path.
        builder.appendQueryParameter("recipient", phoneNumber);
        Cursor cursor = null;
        try {
            if (context != null && PermissionUtils.hasReadContactsPermission(context))
                cursor = context.getContentResolver().query(builder.build(), new String[]{"_id"}, null, null, null);

            if (cursor != null && cursor.moveToFirst())
                threadId = cursor.getLong(0);
        } catch (UnsupportedOperationException e) {
            LogUtils.logWarning(logTag, "UnsupportedOperationException happens: " + e.getMessage());
            threadId = 0;
        } catch (SQLiteException e) {
            threadId = 0;
        } catch (IllegalArgumentException e) {
            LogUtils.logWarning(logTag, "IllegalArgumentException " + e.getMessage());
            threadId = 0;
        } finally {
            if (cursor != null) cursor.close();

        }
        return threadId;
    }

    /**
     * Plain holder for a contact match; contactId holds the contact's numeric id as a string.
     */
    public static class ContactInfo {
        public String contactId;
        public String lookupKey;
        public String displayName;

        public ContactInfo(String contactId, String lookupKey, String displayName) {
            this.contactId = contactId;
            this.lookupKey = lookupKey;
            this.displayName = displayName;
        }
    }
}
