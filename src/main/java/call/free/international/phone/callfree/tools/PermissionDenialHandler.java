package call.free.international.phone.callfree.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import call.free.international.phone.call.R;

/**
 * For a permission the user refused for good: Android asks no more, so only the app's settings
 * page can grant it.
 */
public final class PermissionDenialHandler {

    private PermissionDenialHandler() {
    }

    /** Tells the user the permission is off and offers the app's settings page. */
    public static void showPermissionDenied(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_denied_title)
                .setMessage(R.string.permission_denied_message)
                .setPositiveButton(R.string.permission_denied_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handle(activity);
                    }
                })
                .setNegativeButton(R.string.permission_denied_cancel, null)
                .show();
    }

    /** Opens the app's settings page. */
    public static void handle(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
