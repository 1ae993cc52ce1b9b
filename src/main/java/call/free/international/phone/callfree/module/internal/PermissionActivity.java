/*
 * Base activity that wraps runtime permission requests behind a single pending callback.
 * performCodeWithPermission stores the callback and either calls it at once or starts a request
 * with code 88. onRequestPermissionsResult then resolves and clears it. Only one callback is held,
 * so a second request before the result arrives replaces the first.
 */
package call.free.international.phone.callfree.module.internal;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import call.free.international.phone.callfree.CallFreeApplication;
import call.free.international.phone.callfree.tools.PermissionDenialHandler;

import com.cysabex.localpreferences.components.LocalAppCompatActivity;
import com.facebook.appevents.AppEventsLogger;

import permission.PermissionUtils;

public abstract class PermissionActivity extends LocalAppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to resolve permissionRunnable; results
     * with any other code go to super.
     */
    private int permissionRequestCode = 88;

    public interface PermissionCallback {
        void hasPermission();
        void allowPermission();
        void noPermission();
    }

    private PermissionCallback permissionRunnable;
    private boolean canRePermission = true;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Runs for every request code. When no rationale is due and the permissions are still
        // missing, the denial handler is shown, for example when the user has blocked further
        // prompts.
        if (!needsRationale(permissions) && !PermissionUtils.hasPermissionsAndAppOps(PermissionActivity.this, permissions)) {
            PermissionDenialHandler.showPermissionDenied(PermissionActivity.this);
        }

        if (requestCode == permissionRequestCode) {
            if (PermissionUtils.hasPermissionsAndAppOps(PermissionActivity.this, permissions)) {
                if (permissionRunnable != null) {
                    // After a prompt that ended in a grant, allowPermission runs first and then
                    // hasPermission; the callback is cleared so it fires only once.
                    permissionRunnable.allowPermission();
                    permissionRunnable.hasPermission();
                    permissionRunnable = null;
                }
            } else {
                if (permissionRunnable != null) {
                    permissionRunnable.noPermission();
                    permissionRunnable = null;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    private void requestPermissionsCompat(int requestCode, String[] permissions, boolean gotoAppSettingWhenDenial) {
        if (!gotoAppSettingWhenDenial) {
            ActivityCompat.requestPermissions(PermissionActivity.this, permissions, requestCode);
            return;
        }

        ActivityCompat.requestPermissions(PermissionActivity.this, permissions, requestCode);
    }

    private boolean needsRationale(String[] permissions) {
        for (String perm : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, perm)) {
                return true;
            }
        }
        return false;
    }

    public void setCanRePermission(boolean canRePermission){
        this.canRePermission = canRePermission;
    }
    public boolean verifyPermissions(int[] grantResults) {
        // An empty result array counts as not granted, which happens when the request is
        // interrupted.
        if (grantResults.length < 1) {
            return false;
        }

        // One denied entry is enough to fail: for example, {GRANTED, DENIED} returns false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Activates app-event logging on each resume with the application instance. Any
            // exception is printed so the resume still completes.
            AppEventsLogger.activateApp(CallFreeApplication.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    public void performCodeWithPermission(PermissionCallback r, String titleText, String messageText, String positiveText, boolean gotoAppSettingWhenDenial, String negativeText, @NonNull String... permissions) {
        // With no permissions given, the method returns without storing or calling the callback.
        if (permissions == null || permissions.length == 0) {
            return;
        }

        permissionRunnable = r;
        // Below API 23, permissions are granted at install time, so the callback's hasPermission
        // runs straight away. allowPermission is called only after a real prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasPermissionsAndAppOps(PermissionActivity.this, permissions)) {
            requestPermissionsCompat(permissionRequestCode, permissions, gotoAppSettingWhenDenial);
        } else {
            if (permissionRunnable != null) {
                permissionRunnable.hasPermission();
                permissionRunnable = null;
            }
        }
    }
    /**
     * Same flow as the longer overload: the prompt texts are not needed here, and the request is
     * made without the settings flag.
     */
    public void performCodeWithPermission(PermissionCallback r, @NonNull String... permissions) {
        if (permissions == null || permissions.length == 0) {
            return;
        }
        permissionRunnable = r;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasPermissionsAndAppOps(PermissionActivity.this, permissions)) {
            requestPermissionsCompat(permissionRequestCode, permissions, false);
        } else {
            if (permissionRunnable != null) {
                permissionRunnable.hasPermission();
                permissionRunnable = null;
            }
        }
    }

    public boolean isActivityDestroyed() {
        // True once the activity is finishing or already destroyed, so callers can skip UI work in
        // either state.
        return isFinishing() || isDestroyed();
    }
}
