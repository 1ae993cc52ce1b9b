package call.free.international.phone.callfree.module.version;

import android.app.Activity;
import android.view.View;

import launcher.AppStoreLauncher;

/**
 * "Update" on the upgrade screen: opens this app's store page and closes the screen.
 */
class OkClickListener implements View.OnClickListener {

    private final Activity activity;

    OkClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AppStoreLauncher.openStore(activity, activity.getPackageName());
        activity.finish();
    }
}
