package alarm;

import android.content.Context;
import android.content.Intent;

/**
 * The broadcast intent of the remote SMS broadcast alarm (request code 105), set for the
 * broadcast's time point and handled by AlarmReceiver.
 */
public final class PendingFlags {
    public static final String ACTION_REMOTE_BC = "com.prinono.callfree.action.REMOTE_BC";

    private PendingFlags() {
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_REMOTE_BC);
        return intent;
    }
}
