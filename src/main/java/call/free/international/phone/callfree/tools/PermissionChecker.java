/*
 * attach reports the current answer before it registers an application-wide lifecycle callback.
 * That callback keeps the last answer and compares it each time the same activity resumes. Calling
 * attach twice for one activity registers two callbacks, and each one reports on its own.
 */
package call.free.international.phone.callfree.tools;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import permission.PermissionUtils;

/**
 * Watches whether an activity holds the contacts permissions: the callback hears the answer when
 * attached, and again each time the activity resumes with a changed answer (after a permission
 * dialog or the settings screen). It stops when the activity is destroyed.
 */
public final class PermissionChecker {
    /**
     * Every report carries this code, whether the permission was granted or denied.
     */
    public static final int CONTACTS_REQUEST_CODE = 1;

    public interface PermissionResultCallback {
        void onDenied(int requestCode);

        void onGranted(int requestCode);
    }

    private PermissionChecker() {
    }

    public static void attach(final Activity activity, final PermissionResultCallback callback) {
        // A one-element array lets the anonymous callback below update the last answer it
        // captured.
        final boolean[] granted = {PermissionUtils.hasContactsPermission(activity)};
        report(granted[0], callback);
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                // The callback hears every activity in the application, so other activities are
                // skipped by identity.
                if (resumed != activity) {
                    return;
                }
                boolean now = PermissionUtils.hasContactsPermission(activity);
                // Only a change is reported. For example, denied at attach, then granted in
                // settings, then resumed gives one onGranted call; later resumes stay silent.
                if (now != granted[0]) {
                    granted[0] = now;
                    report(now, callback);
                }
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    // Removing the callback drops its references to the activity and to the result
                    // callback.
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }

    private static void report(boolean granted, PermissionResultCallback callback) {
        if (granted) {
            callback.onGranted(CONTACTS_REQUEST_CODE);
        } else {
            callback.onDenied(CONTACTS_REQUEST_CODE);
        }
    }
}
