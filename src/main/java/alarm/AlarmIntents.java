package alarm;

import android.content.Context;
import android.content.Intent;

/**
 * The broadcast intents of PopupService's alarms, all handled by AlarmReceiver: the 12-hour
 * wake-up (request code 102) and the one-shot call/SMS tracker (104); and the dial page's remote
 * broadcast notice that is due later (103).
 */
public final class AlarmIntents {
    public static final String ACTION_SERVICE_WAKEUP = "com.textfun.text.free.call.action.SERVICE_WAKEUP";
    public static final String ACTION_PUT_TRACKER = "com.textfun.text.free.call.action.PUT_TRACKER_CS";
    public static final String ACTION_REMOTE_BC = "com.textfun.text.free.call.action.REMOTE_BC";

    private AlarmIntents() {
    }

    public static Intent getPopupAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_SERVICE_WAKEUP);
        return intent;
    }

    public static Intent getRemoteBcAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_REMOTE_BC);
        return intent;
    }

    public static Intent getTrackerAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_PUT_TRACKER);
        return intent;
    }
}
