/*
 * Listens for rejected incoming SMS broadcasts and, once the device is provisioned, posts a
 * notification when the rejection reason is full storage. onReceive filters by provisioning state
 * and action. showRejectedNotification then reads the result code and builds a notification that
 * opens MainActivity.
 */
package com.prinono.callfree.modules.msg.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import androidx.core.app.NotificationCompat;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.main.MainActivity;

public class SmsRejectedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both branches run the same check. Before API 17 the provisioned flag is read through
        // Settings.Secure using the Global key name; from API 17 on it is read through
        // Settings.Global.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED, 0) != 1) {
                return;
            }

            if (Telephony.Sms.Intents.SMS_REJECTED_ACTION.equals(intent.getAction())) {
                showRejectedNotification(context, intent);
            }
        } else {
            if (Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED, 0) != 1) {
                return;
            }

            if (Telephony.Sms.Intents.SMS_REJECTED_ACTION.equals(intent.getAction())) {
                showRejectedNotification(context, intent);
            }
        }

    }

    private void showRejectedNotification(Context context, Intent intent) {
        // A missing result extra yields -1, which never matches the out-of-memory code, so no
        // notification is shown; any other rejection reason is likewise ignored.
        boolean full = (intent.getIntExtra("result", -1) == Telephony.Sms.Intents.RESULT_SMS_OUT_OF_MEMORY);

        if (full) {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent clickIntent = new Intent(context, MainActivity.class);
            clickIntent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK is required because a receiver context has no activity task. SINGLE_TOP
            // with CLEAR_TOP reuses an existing MainActivity instead of stacking another.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
            String title, body;
            if (full) {
                title = context.getString(R.string.sms_full_title);
                body = context.getString(R.string.sms_full_body);
            } else {
                title = context.getString(R.string.sms_rejected_title);
                body = context.getString(R.string.sms_rejected_body);
            }

            // On Android 8.0 and later the notification appears only if a channel with this id has
            // been registered.
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, "message channel");

            b.setSmallIcon(R.drawable.stat_sys_no_sim)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL);

            // A fixed id means each new full-storage notice replaces the previous one rather than
            // adding another.
            int messageId = 239;
            Notification notification = b.build();

            nm.notify(messageId, notification);
        }
    }
}
