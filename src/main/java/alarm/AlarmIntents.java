package alarm;

import android.content.Context;
import android.content.Intent;

/**
 * The broadcast intents of PopupService's alarms, all handled by AlarmReceiver: the 12-hour
 * wake-up (request code 102) and the one-shot call/SMS tracker (104).
 */
public final class AlarmIntents {
    private AlarmIntents() {
    }

    public static Intent getPopupAlarmIntent(Context context) {
        return AlarmReceiver.serviceWakeupIntent(context);
    }

    public static Intent getTrackerAlarmIntent(Context context) {
        return AlarmReceiver.putTrackerIntent(context);
    }
}
