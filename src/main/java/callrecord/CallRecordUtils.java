package callrecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the phone's own call log for the latest call with a number. Without the call-log
 * permission, or with no such call, the getters give 0 or "".
 */
public class CallRecordUtils {

    /**
     * Marks the unread calls of the phone's call log as read. Without the call-log permission
     * nothing changes.
     */
    public static void markRead(Context context) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.IS_READ, 1);
        try {
            context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
                    CallLog.Calls.IS_READ + " = ?", new String[]{"0"});
        } catch (RuntimeException e) {
            // no call-log permission or no call-log provider
        }
    }

    /**
     * Start time in milliseconds of the latest call with the number, or 0.
     */
    public static long getCallDate(String number, Context context) {
        long[] call = latestCall(number, context);
        return call == null ? 0 : call[0];
    }

    /**
     * Length in seconds of the latest call with the number, or 0.
     */
    public static long getCallDuration(String number, Context context) {
        long[] call = latestCall(number, context);
        return call == null ? 0 : call[1];
    }

    /**
     * End time ("HH:mm") of the latest call with the number, or "".
     */
    public static String getCallEndTime(String number, Context context) {
        long[] call = latestCall(number, context);
        if (call == null) {
            return "";
        }
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(call[0] + call[1] * 1000));
    }

    /**
     * {date, duration} of the latest call with the number, or null.
     */
    private static long[] latestCall(String number, Context context) {
        if (TextUtils.isEmpty(number) || context == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION},
                CallLog.Calls.NUMBER + " = ?", new String[]{number}, CallLog.Calls.DATE + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                return new long[]{cursor.getLong(0), cursor.getLong(1)};
            }
        } catch (RuntimeException e) {
            // no call-log permission or no call-log provider
        }
        return null;
    }
}
