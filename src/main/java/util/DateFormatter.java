package util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Time;

import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import messaging.Conversation;

/**
 * Message time stamps and small message helpers: the compose intent for a number and the test
 * for team (push) threads, whose messages have sms_type 2.
 */
public final class DateFormatter {
    private DateFormatter() {
    }

    /**
     * Time of day for today, month and day for this year, the full date otherwise; fullFormat adds
     * the date and the time to every stamp.
     */
    public static String formatDate(Context context, long when, boolean fullFormat) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();
        int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM;
        if (then.year != now.year) {
            flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        if (fullFormat) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, when, flags);
    }

    public static String format(Context context, long when) {
        return formatDate(context, when, false);
    }

    /** An intent that opens the compose screen for number. */
    public static Intent createMessageIntent(Context context, String number) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.fromParts("smsto", number, null));
        return intent;
    }

    public static Intent buildSmsIntent(Context context, String number) {
        return createMessageIntent(context, number);
    }

    /** True when the thread holds team (push) messages. */
    public static boolean isPushConversation(Context context, long threadId) {
        if (threadId <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Conversation.getUri(threadId), new String[]{"_id"},
                    "sms_type = 2", null, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean isPushMessage(Context context, long threadId) {
        return isPushConversation(context, threadId);
    }
}
