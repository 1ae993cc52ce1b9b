package call.free.international.phone.callfree.tools.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import messaging.Conversation;

/**
 * Receives the dismissal of the app's notifications. Clearing the new-message notification marks
 * every message as seen; dismissing the expiry reminder schedules it again while more than a day
 * is left.
 */
public class NotificationReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_DELETED_ACTION = "com.prinono.callfree.NOTIFICATION_DELETED_ACTION";
    public static final String NOTIFICATION_DELETED_EXPIRED_ACTION = "com.prinono.callfree.NOTIFICATION_DELETED_EXPIRED_ACTION";

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (NOTIFICATION_DELETED_ACTION.equals(action)) {
            final PendingResult result = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Conversation.markAllAsSeen(context);
                    } finally {
                        result.finish();
                    }
                }
            }, "NotificationReceiver.markAllAsSeen").start();
        } else if (NOTIFICATION_DELETED_EXPIRED_ACTION.equals(action)) {
            long threadId = intent.getLongExtra("actionTime", 0L);
            long endTime = intent.getLongExtra("expiredTime", 0L);
            // The reminder comes back one day before expiry, and at least 10 days earlier each
            // time it is dismissed.
            long startTime = endTime - 86400000L;
            long time = System.currentTimeMillis();
            if (threadId > 0L && startTime > time) {
                int days = (int) ((endTime - time) / 86400000L);
                AppPrefs.getInstance().putInt2("pref_expired_cancel_day", days);
                int removeDays = days - 1;
                if (removeDays < 0) {
                    return;
                }
                startTime -= 86400000L * Math.max(10, removeDays);
                CommonTools.setAlarm(context, startTime, 100, intent);
            }
        }
    }
}
