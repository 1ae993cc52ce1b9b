/*
 * Posts and removes one ongoing, low-importance notification whose tap opens the compose screen.
 * showNotification registers the channel on API 26 and later, builds a PendingIntent and posts the
 * notification. cancelNotification removes it, matching through the shared
 * NEW_MESSAGE_NOTIFICATION_ID.
 */
package notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.transaction.NotificationChannels;

/**
 * The persistent "new message" notification (setting pref_key_notification_new): it stays in the
 * status bar and opens a new message.
 */
public final class NotificationHelper {
    public static final int NEW_MESSAGE_NOTIFICATION_ID = 1606;
    private static final String CHANNEL_ID = "new message shortcut channel";

    private NotificationHelper() {
    }

    public static void showNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; below that NotificationCompat ignores the channel id
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannels.createChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = ComposeMessageActivity.createComposeIntent(context, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already
        // exists. FLAG_IMMUTABLE is required for apps that target API 31 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NEW_MESSAGE_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.stat_notify_sms)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.new_message_notification_text))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        manager.notify(NEW_MESSAGE_NOTIFICATION_ID, notification);
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NEW_MESSAGE_NOTIFICATION_ID);
    }
}
