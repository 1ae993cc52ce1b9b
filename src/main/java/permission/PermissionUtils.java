/*
 * Answers whether the app holds permissions on two layers: the runtime grant, through
 * ContextCompat.checkSelfPermission, and, where a permission has one, its app-op mode, through
 * AppOpsManager. hasPermissionsAndAppOps joins both checks, and the has*Permission helpers call it
 * with fixed permission sets from PermissionConstants. toAppOpName links the two layers by mapping
 * a permission to its op, and permissions without an op skip the op check. Below API 23 both
 * checks report granted. Other helpers build or launch the overlay-permission settings screen,
 * falling back to the app-details screen when the first attempt throws.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import constants.PermissionConstants;

public abstract class PermissionUtils {


    /**
     * Reads the app's notification switch through NotificationManagerCompat; this is a setting,
     * not a runtime permission.
     */
    public static boolean isNotificationEnabled(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        return manager.areNotificationsEnabled();
    }


    // Maps a runtime permission to its app-op name, or "" when there is none.
    public static String toAppOpName(String permission) {
        // Unknown permissions fall through to the empty result, which checkAppOps treats as no op
        // to check. A null permission throws, as a Java switch on a null String does.
        switch (permission) {
            case Manifest.permission.READ_CONTACTS: {
                return AppOpsManager.OPSTR_READ_CONTACTS;
            }
            case Manifest.permission.WRITE_CONTACTS: {
                return AppOpsManager.OPSTR_WRITE_CONTACTS;
            }

            case Manifest.permission.ACCESS_COARSE_LOCATION: {
                return AppOpsManager.OPSTR_COARSE_LOCATION;
            }
            case Manifest.permission.ACCESS_FINE_LOCATION: {
                return AppOpsManager.OPSTR_FINE_LOCATION;
            }
            case Manifest.permission.READ_EXTERNAL_STORAGE: {
                return AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE;
            }

            case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                return AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE;
            }

            case Manifest.permission.READ_SMS: {
                return AppOpsManager.OPSTR_READ_SMS;
            }

            case Manifest.permission.RECEIVE_SMS: {
                return AppOpsManager.OPSTR_RECEIVE_SMS;
            }

            case Manifest.permission.RECEIVE_MMS: {
                return AppOpsManager.OPSTR_RECEIVE_MMS;
            }

            case Manifest.permission.RECEIVE_WAP_PUSH: {
                return AppOpsManager.OPSTR_RECEIVE_WAP_PUSH;
            }
            case Manifest.permission.SEND_SMS: {
                return AppOpsManager.OPSTR_SEND_SMS;
            }
            case Manifest.permission.CALL_PHONE: {
                return AppOpsManager.OPSTR_CALL_PHONE;
            }
            case Manifest.permission.READ_PHONE_STATE: {
                // A literal op name, used here instead of an AppOpsManager constant.
                return "android:read_phone_state";
            }


        }
        return "";
    }


    public static Intent createOverlayPermissionIntent(Activity context) {
        // Stays null only if both builders throw, and callers then receive null.
        Intent intent = null;
        try {
            // Opens the overlay page for this package only, addressed by a package: URI built from
            // the app's own package name.
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            try {
                // Fallback to the app-details settings page, addressed by the same package name
                // split into scheme and part.
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * Uses the same two intents as createOverlayPermissionIntent but launches them at once, so a
     * failure while starting the first intent, not only while building it, also leads to the
     * fallback.
     */
    public static void openOverlaySettings(Activity context) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityChecked(context, intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityChecked(context, intent);
            } catch (Exception e2) {
                e.printStackTrace();
                e2.printStackTrace();
            }
        }
    }

    public static boolean hasOverlayPermission(Context context) {
        // Before API 23 overlays need no grant, so true is returned without asking Settings.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }


    /**
     * The runtime check runs first, and && skips the app-op check as soon as any runtime grant is
     * missing.
     */
    public static boolean hasPermissionsAndAppOps(Context context, String... permissions) {
        return checkRuntimePermissions(context, permissions)
                && checkAppOps(context, permissions);
    }

    public static boolean checkAppOps(Context context, String... permissions) {
        try {
            if (Build.VERSION.SDK_INT < 23) {
                return true;
            }
            // Only ops that toAppOpName knows are checked; any mode other than MODE_ALLOWED, such
            // as ignored, errored or default, counts as denied.
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            for (String permission : permissions) {
                String op = toAppOpName(permission);
                // checkOp throws a SecurityException when the uid and package name do not belong
                // together, and that exception is handled by the catch below.
                if (!TextUtils.isEmpty(op) && appOps.checkOp(op, Binder.getCallingUid(),
                        "call.free.international.phone.call") != AppOpsManager.MODE_ALLOWED) {
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.toString();
        }
        // Reached when no op was denied, and also after any exception, so a failed check reads as
        // allowed.
        return true;

    }

    public static boolean checkRuntimePermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        // Stops at the first permission that is not granted; an empty array passes and returns
        // true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasSmsPermission(Context context) {
        return hasPermissionsAndAppOps(context, PermissionConstants.SMS_PERMISSIONS);
    }


    public static boolean hasReadContactsPermission(Context context) {
        return hasPermissionsAndAppOps(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermissionsAndAppOps(context, PermissionConstants.STORAGE_PERMISSIONS);
    }

    public static boolean hasWriteContactsPermission(Context context) {
        return hasPermissionsAndAppOps(context, Manifest.permission.WRITE_CONTACTS);
    }

    /** Reading and writing contacts, as adding, editing and deleting a contact needs both. */
    public static boolean hasContactsPermission(Context context) {
        return hasPermissionsAndAppOps(context, PermissionConstants.CONTACTS_PERMISSIONS);
    }

    /** Same as hasPermissionsAndAppOps. */
    public static boolean hasPermissions(Context context, String... permissions) {
        return hasPermissionsAndAppOps(context, permissions);
    }


    public static boolean isPermissionMissing(Context context) {
        // True when any required permission lacks either its runtime grant or an allowed op, which
        // is the inverse of hasPermissionsAndAppOps for the same set.
        return !checkRuntimePermissions(context, PermissionConstants.REQUIRED_PERMISSIONS)
                || !checkAppOps(context, PermissionConstants.REQUIRED_PERMISSIONS);
    }


    public static void startActivityChecked(Activity activity, Intent intent) {
        // The fixed trace message is logged before the null check, so it is written even when
        // nothing is launched.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored silently instead of being passed to startActivity.
        if (intent == null) return;
        activity.startActivity(intent);
    }

}
