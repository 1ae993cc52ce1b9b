package credit;

import android.app.Activity;

import call.free.international.phone.callfree.module.user.User;

import java.lang.ref.WeakReference;

/**
 * Follows a credit push: MainActivity attaches itself before it opens the credit dialog and hands
 * the dialog's result back here. The credit itself is granted by the server, so the result fetches
 * the account again, which posts messenger_refresh_credit with the new balance.
 */
public class CreditHelper {

    private WeakReference<Activity> host;

    public void attach(Activity activity) {
        this.host = new WeakReference<>(activity);
    }

    /**
     * Acts only for the activity that is attached; a released helper ignores late results.
     */
    public void handleResult(Activity activity) {
        if (host == null || host.get() != activity || activity.isFinishing()) {
            return;
        }
        User.getInstance().login(activity);
    }

    public void release() {
        host = null;
    }
}
