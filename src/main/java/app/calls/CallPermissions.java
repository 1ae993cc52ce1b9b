package app.calls;

import android.content.Context;

import permission.PermissionUtils;

/**
 * What the call and contact helpers may do: read contacts for name lookups, and whether a call
 * intent is placed through the system's telecom service rather than started as an activity.
 */
public final class CallPermissions {
    /** Off: call intents are started as activities. */
    public static boolean useTelecom = false;

    private CallPermissions() {
    }

    public static boolean hasPermission(Context context) {
        return PermissionUtils.hasReadContactsPermission(context);
    }
}
