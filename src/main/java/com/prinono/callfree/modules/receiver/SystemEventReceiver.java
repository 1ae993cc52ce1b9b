/*
 * For every broadcast it receives, whatever the action, it refreshes the message notification,
 * reschedules the wake-up, tracker and expiry alarms, and sends a cancel-auto-mode action to
 * NotificationService. From Android O on, the service is started with startForegroundService,
 * which requires the service to call startForeground soon after it starts; earlier versions use
 * startService.
 */
package com.prinono.callfree.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.service.NotificationService;
import com.prinono.callfree.utils.AccountLogger;

public class SystemEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MessagingNotification.updateNotification(context, -2L, false);
        AccountLogger.scheduleWakeupAlarm(context);
        AccountLogger.scheduleTrackerAlarm(context);
        AccountLogger.scheduleExpiredAlarm(context);
        Intent serviceIntent = new Intent(context, NotificationService.class);
        serviceIntent.setAction("com.prinono.callfree.CANCEL_AUTO_MODE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
