package alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import analytics.Analytics;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.tools.AppPrefs;

/**
 * Receives the alarms built by AlarmIntents. The wake-up is logged; the tracker logs once whether
 * the user had a successful call or SMS by then.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AlarmIntents.ACTION_SERVICE_WAKEUP.equals(action)) {
            Analytics.logEvent("service_wake_up");
        } else if (AlarmIntents.ACTION_REMOTE_BC.equals(action)) {
            // The dial page shows the remote broadcast notice whose time point has come.
            EventMessenger.post("messenger_refresh_remote_bc");
        } else if (AlarmIntents.ACTION_PUT_TRACKER.equals(action)) {
            AppPrefs prefs = AppPrefs.getInstance();
            if (!prefs.getBoolean("pref_put_tracker_call_sms", false)) {
                prefs.putBoolean2("pref_put_tracker_call_sms", true);
                Analytics.logEvent(prefs.getBoolean("pref_call_or_sms_sucess", false)
                        ? "weekly_push_old_user" : "weekly_push_new_user");
            }
        }
    }
}
