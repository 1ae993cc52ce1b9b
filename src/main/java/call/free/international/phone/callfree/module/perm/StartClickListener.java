package call.free.international.phone.callfree.module.perm;

import android.app.Activity;
import android.view.View;

import call.free.international.phone.callfree.module.internal.PermissionActivity;

import constants.PermissionConstants;
import permission.PermissionUtils;

/**
 * The start button of the major-permission screen: asks for the missing runtime permissions, then
 * opens the overlay settings if that permission is missing too, and closes the screen either way.
 */
class StartClickListener implements View.OnClickListener {

    private final PermissionActivity activity;

    StartClickListener(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.performCodeWithPermission(new PermissionActivity.PermissionCallback() {
            @Override
            public void hasPermission() {
                proceed();
            }

            @Override
            public void allowPermission() {
            }

            @Override
            public void noPermission() {
                proceed();
            }
        }, PermissionConstants.REQUIRED_PERMISSIONS);
    }

    private void proceed() {
        if (!PermissionUtils.hasOverlayPermission(activity)) {
            PermissionUtils.openOverlaySettings(activity);
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
