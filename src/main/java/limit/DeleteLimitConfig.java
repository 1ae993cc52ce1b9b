/*
 * Keeps each message thread at a set number of unlocked messages. The on/off switch and the limit
 * are read from app preferences on every call. checkLimit lists the thread's unlocked message
 * dates, newest first, and deletes everything from the first message past the limit onwards.
 */
package limit;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import call.free.international.phone.callfree.tools.AppPrefs;
import messaging.Conversation;

/**
 * The per-thread message limit: with "pref_key_auto_delete" on, the oldest unlocked messages of a
 * thread beyond "pref_key_sms_delete_limit" (default 500) are deleted.
 */
public final class DeleteLimitConfig {
    public static final int DEFAULT_LIMIT = 500;
    private static final DeleteLimitConfig instance = new DeleteLimitConfig();

    private DeleteLimitConfig() {
    }

    public static DeleteLimitConfig getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return AppPrefs.getInstance().getBoolean("pref_key_auto_delete", false);
    }

    public int getLimit() {
        String value = AppPrefs.getInstance().getString("pref_key_sms_delete_limit", null);
        try {
            // An empty or missing value gives 500. A value below 1 is raised to 1, so "0" gives 1.
            // A value that is not a number, such as "abc", falls back to 500.
            return TextUtils.isEmpty(value) ? DEFAULT_LIMIT : Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return DEFAULT_LIMIT;
        }
    }

    /** Trims the thread to the limit; a null or unknown thread is left alone. */
    public void checkLimit(Context context, Long threadId) {
        if (threadId == null || threadId <= 0 || !isEnabled()) {
            return;
        }
        int limit = getLimit();
        // Locked messages are excluded both here and in the delete, so they neither count toward
        // the limit nor get removed.
        Cursor cursor = context.getContentResolver().query(Conversation.getUri(threadId), new String[]{"date"},
                "locked = 0", null, "date DESC");
        if (cursor == null) {
            return;
        }
        try {
            // Position limit is the first row past the newest ones kept. With a limit of 500 and
            // 600 unlocked messages, row 500 is the 501st newest, and deleting date <= its date
            // removes it and the 99 older ones. Any other message with that same date is removed
            // as well.
            if (cursor.getCount() > limit && cursor.moveToPosition(limit)) {
                long oldestKept = cursor.getLong(0);
                context.getContentResolver().delete(Conversation.getUri(threadId), "locked = 0 AND date <= ?",
                        new String[]{String.valueOf(oldestKept)});
            }
        } finally {
            cursor.close();
        }
    }
}
