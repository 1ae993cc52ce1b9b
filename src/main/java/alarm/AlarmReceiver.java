/*
 * Receives alarm broadcasts aimed at this receiver and picks a branch by the intent's action
 * string: the check-in alarm may show a notification, the wake-up and tracker alarms log analytics
 * events, and the remote-broadcast alarm posts a refresh event. The four static factories build
 * explicit intents carrying the matching action strings. Whatever schedules these alarms must use
 * the same strings, so changing one on only one side means its branch never runs.
 */
package alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import analytics.Analytics;

import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.message.transaction.MessagingNotification;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Returns an explicit intent for this receiver carrying the expiry action; the expiry branch
     * in onReceive takes no action.
     */
    public static Intent alarmExpiredIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.prinono.messages.external.receiver.ALARM_EXPIRED");
        return intent;
    }

    public static Intent putTrackerIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.textfun.text.free.call.action.PUT_TRACKER_CS");
        return intent;
    }

    public static Intent remoteBcIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.prinono.callfree.action.REMOTE_BC");
        return intent;
    }

    public static Intent serviceWakeupIntent(Context context) {
        Intent i = new Intent(context, AlarmReceiver.class);
        i.setAction("com.textfun.text.free.call.action.SERVICE_WAKEUP");
        return i;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent with no action or an empty one matches no branch and is ignored.
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("com.prinono.messages.external.receiver.ALARM_EXPIRED")) {
                // The expiry reminder's scheduler (AccountLogger) is not part of this version, and
                // nothing in it sets this alarm.
            } else if (action.equals("com.prinono.callfree.action.ALARM_CHECK_IN")) {
                intent.getLongExtra("trigger_time", 0L);
                User currentUser = User.getInstance();
                // The notification is shown only when a user is logged in and a boolean preference
                // keyed by that user's uid is true; the default is false, so a user with no stored
                // value gets no notification.
                boolean isAppUserCheckIn = currentUser.isLoggedIn()
                        && AppPrefs.getInstance().getBoolean(currentUser.getUid(), false);
                if (isAppUserCheckIn) {
                    MessagingNotification.showCheckInNotification(context);
                    Analytics.logEvent("notification_check_in");
                }
            } else if (TextUtils.equals(action, "com.textfun.text.free.call.action.SERVICE_WAKEUP")) {
                Analytics.logEvent("service_wake_up");
            } else if (TextUtils.equals(action, "com.prinono.callfree.action.REMOTE_BC")) {
                EventMessenger.post("messenger_refresh_remote_bc");
            } else if (TextUtils.equals(action, "com.textfun.text.free.call.action.PUT_TRACKER_CS")) {
                // The tracker event is logged at most once per install, because the flag is stored
                // as true before logging and later alarms then skip the block. The old-user or
                // new-user event is chosen by the call-or-sms-success preference, which defaults
                // to false.
                AppPrefs appPreference = AppPrefs.getInstance();
                boolean isPutTrackerCallSms = appPreference.getBoolean("pref_put_tracker_call_sms", false);
                if (!isPutTrackerCallSms) {
                    boolean isCallSmsSucess = appPreference.getBoolean("pref_call_or_sms_sucess", false);
                    appPreference.putBoolean("pref_put_tracker_call_sms", true);
                    if (isCallSmsSucess) {
                        Analytics.logEvent("weekly_push_old_user");
                    } else {
                        Analytics.logEvent("weekly_push_new_user");
                    }
                }
            }
        }
    }
}
