package alarm;

import android.content.Context;
import android.content.Intent;

/**
 * The broadcast intent of the remote SMS broadcast alarm (request code 105), set for the
 * broadcast's time point and handled by AlarmReceiver like the dial page's (103).
 */
public final class PendingFlags {
    private PendingFlags() {
    }

    public static Intent createIntent(Context context) {
        return AlarmReceiver.remoteBcIntent(context);
    }
}
