package call.free.international.phone.callfree.module.version;

import android.app.Activity;
import android.view.View;

/**
 * "Later" on the upgrade screen: closes it, and the start-up prompts go on.
 */
class CloseClickListener implements View.OnClickListener {

    private final Activity activity;

    CloseClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
