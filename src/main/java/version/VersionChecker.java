/*
 * Static helpers that track the installed app version and decide which upgrade prompts and notices
 * to show. They work from preference values and from JSON strings read through AppPrefsProvider.
 * checkVersionChange compares the package's version code with the stored one and records
 * first-install and previous codes, plus the flags that shouldShowWhatsNew and
 * createWhatsNewDialog read later. checkNewVersion and getUpgradeIntent both rely on
 * getStoreVersionInfo, and checkForceUpgrade opens a push window when a remote record asks for a
 * higher version. One static dialog is shared by showEmergencyFixPopup and dismissEmergencyDialog.
 */
package version;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.push.PushData;
import call.free.international.phone.callfree.module.push.PushWindowActivity;
import call.free.international.phone.callfree.module.version.UpgradeAppWithinActivity;
import call.free.international.phone.callfree.module.version.bean.NewVersionInfo;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.FileUtils;

import config.AppPrefsProvider;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VersionChecker {

    /**
     * Kept across calls so repeated checks reuse one dialog instead of stacking new ones.
     */
    private static Dialog emergencyDialog;

    public static void dismissEmergencyDialog(){
        if (emergencyDialog != null && emergencyDialog.isShowing()) {
            // A failed dismiss is swallowed, and the reference is cleared either way so the next
            // popup builds a fresh dialog.
            try{
                emergencyDialog.dismiss();
            }catch (Exception e){

            }
        }
        emergencyDialog = null;
    }

    public static long getInstallDayStartTime() {
        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();

        // -1 marks an unset value: the first call stores today's start time, and later calls
        // return that stored value.
        long time = prefs.getLong("pref_key_install_day_start_time", -1);
        if (time == -1) {
            time = CommonTools.getTodayStartTime();
            prefs.edit().putLong("pref_key_install_day_start_time", time).commit();
        }
        return time;
    }

    public static int getFirstInstallVersionCode() {
        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();

        // Returns -1 until checkVersionChange has stored the first install code.
        int code = prefs.getInt("VersionChecker_first_install_version_code", -1);
        return code;
    }

    public static long getFirstLaunchTime() {
        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();

        // The first call stores the current time but still returns 0; only later calls return the
        // recorded launch time.
        long time = prefs.getLong("first_launch_time", 0);
        if (time == 0) {
            prefs.edit().putLong("first_launch_time", System.currentTimeMillis()).commit();
        }
        return time;
    }


    public static NewVersionInfo getStoreVersionInfo() {
        NewVersionInfo newVersionInfo = null;
        try {
            // Any failure, such as a missing key or bad JSON, is logged and yields null, so
            // callers treat a malformed record the same as no record.
            String strJsonInfo = AppPrefsProvider.getInstance().getString("json_app_version_in_store");
            if (!TextUtils.isEmpty(strJsonInfo)) {
                JSONObject jsonObject = new JSONObject(strJsonInfo);
                int newVersionCode = jsonObject.getInt("int_versioncode");
                String newVersionName = jsonObject.getString("str_versionname");
                String whatsNew = jsonObject.getString("str_whatsnew");

                newVersionInfo = new NewVersionInfo();
                newVersionInfo.setVersionCode(newVersionCode);
                newVersionInfo.setVersionName(newVersionName);
                newVersionInfo.setWhatsNew(whatsNew);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newVersionInfo;
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 when the package lookup fails.
            return -1;
        }
    }

    public static void showEmergencyFixPopup(Context context) {
        try {
            String value = AppPrefsProvider.getInstance().getString("json_emergency_fix_popup");
            if (TextUtils.isEmpty(value)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(value);
            // A disabled flag closes a showing popup, while empty content returns without touching
            // the dialog.
            boolean enable = jsonObject.optBoolean("enable");
            if (!enable) {
                dismissEmergencyDialog();
                return;
            }

            String content = jsonObject.optString("content");
            if (TextUtils.isEmpty(content)) {
                return;
            }

            // The first call creates the dialog through DialogUtils.showMessageDialog. Later calls
            // only re-show it when hidden, and a failed show drops the reference so the next call
            // creates a new one.
            if (emergencyDialog == null) {
                emergencyDialog = DialogUtils.showMessageDialog(context, content);
            } else {
                if (!emergencyDialog.isShowing()) {
                    try {
                        emergencyDialog.show();
                    } catch (Exception e) {
                        emergencyDialog = null;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void checkForceUpgrade(Context context) {
        try {
            String value = AppPrefsProvider.getInstance().getString("callfree_update");
            if (!TextUtils.isEmpty(value)) {
                JSONObject jsonObject = new JSONObject(value);
                PushData pushData = new PushData();
                pushData.title = jsonObject.optString(PushData.KEY_TITLE);
                pushData.content = jsonObject.optString(PushData.KEY_CONTENT);

                pushData.packageName = jsonObject.optString(PushData.KEY_PACKAGE_NAME);
                pushData.url = jsonObject.optString(PushData.KEY_URL);

                pushData.id = jsonObject.optString(PushData.KEY_ID);
                pushData.versionCode = jsonObject.optString(PushData.KEY_VERSION_CODE);
                pushData.imageUrl = jsonObject.optString(PushData.KEY_IMAGE_URL);
                // A record without a package name or URL is ignored.
                if (TextUtils.isEmpty(pushData.packageName) || TextUtils.isEmpty(pushData.url)) {
                    return;
                }

                // A missing version code defaults to "0", and one that cannot be parsed leaves
                // forceUpgradeCode at 0.
                if (TextUtils.isEmpty(pushData.versionCode)) {
                    pushData.versionCode = "0";
                }
                // Only a record naming this app's own package name is acted on.
                if (TextUtils.equals("call.free.international.phone.call", pushData.packageName)) {
                    int localVersionCode = getVersionCode(context);
                    int forceUpgradeCode = 0;
                    try {
                        forceUpgradeCode = Integer.parseInt(pushData.versionCode);
                    } catch (NumberFormatException e) {
                    }
                    // Example: a record code of 120 against an installed 118 opens the push window
                    // marked as a forced upgrade; a code of 118 or lower instead clears a stored
                    // has_force_upgrade flag.
                    if (forceUpgradeCode > localVersionCode) {
                        Intent mIntent = new Intent(context, PushWindowActivity.class);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mIntent.putExtra(PushData.EXTRA_PUSH_DATA, pushData);
                        mIntent.putExtra("extra_forced_upgrade", true);
                        context.startActivity(mIntent);
                    } else {
                        boolean hasForceUpgrade = AppPrefs.getInstance().getBoolean("has_force_upgrade", false);
                        if (hasForceUpgrade) {
                            AppPrefs.getInstance().putBoolean("has_force_upgrade", false);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean checkNewVersion(Context context) {
        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();

        try {
            NewVersionInfo newVersionInfo = getStoreVersionInfo();
            int localVersionCode = getVersionCode(context);
            // Defaulting the store code to the local code makes a missing store record compare
            // equal, so the method returns false.
            int newVersionCode = localVersionCode;
            if (newVersionInfo != null) {
                newVersionCode = newVersionInfo.getVersionCode();
            }

            if (newVersionCode > localVersionCode) {
                // The last announced store code defaults to the local code, so the dialog flag is
                // set once per newer store version. Example: store 130, local 120 and previous 125
                // sets the flag and stores 130; a second call with 130 returns true without
                // setting the flag again.
                int prevVersionCode = prefs.getInt("int_prev_app_version_code", localVersionCode);
                SharedPreferences.Editor editor;
                if (newVersionCode > prevVersionCode) {
                    editor = prefs.edit();
                    editor.putBoolean("is_show_update_dialog", true);
                    editor.putInt("int_prev_app_version_code", newVersionCode);
                    editor.commit();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean shouldShowWhatsNew(Context context) {
        return AppPrefs.getInstance().getBoolean("VersionChecker_show_whats_new", false);
    }

    public static Intent getUpgradeIntent(Activity activity) {
        // Defaults to true, so an intent is built whenever store info exists unless the flag has
        // been stored as false.
        boolean showUpgradeDialog = AppPrefs.getInstance().getBoolean("is_show_update_dialog", true);
        if (showUpgradeDialog) {
            NewVersionInfo newVersionInfo = getStoreVersionInfo();
            if (newVersionInfo != null) {
                Intent intent = new Intent(activity, UpgradeAppWithinActivity.class);
                intent.putExtra("upgrade_info", newVersionInfo);
                return intent;
            }
        }
        return null;
    }

    public static AlertDialog createWhatsNewDialog(final Context context) {
        AlertDialog dialog = null;
        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
        // Shown once per version change: the flag is cleared below after the first attempt, and
        // checkVersionChange sets it again when the version code changes.
        boolean showUpdateDialog = prefs.getBoolean("pref_show_update_summary", true);
        if (showUpdateDialog) {
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            } catch (PackageManager.NameNotFoundException e) {
            }
            final String whatsNew = FileUtils.readAssetText(context, "release.log");
            // If package info can't be read, no dialog is built but the flag is still cleared, so
            // null comes back until the next version change.
            if (info != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(context.getString(R.string.update_version_summary_title, info.versionName))
                        .setMessage(whatsNew).setCancelable(true)
                        .setPositiveButton(context.getResources().getString(R.string.btn_i_know), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
            }

            prefs.edit().putBoolean("pref_show_update_summary", false).commit();

        }
        return dialog;
    }

    public static void checkVersionChange(Context context) {
        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        int currentVersionCode = getVersionCode(context);

        // -1 means no version has been recorded yet, i.e. the first run after install.
        int curVersionCodeInPrefs = prefs.getInt("VersionChecker_current_version_code", -1);
        // On first run, the current, first-install and previous codes all get the installed code,
        // and no what's-new flags are set.
        if (curVersionCodeInPrefs == -1) {
            editor.putInt("VersionChecker_current_version_code", currentVersionCode);
            editor.putInt("VersionChecker_first_install_version_code", currentVersionCode);
            editor.putInt("VersionChecker_prev_version_code", currentVersionCode);

            editor.commit();
        } else if (currentVersionCode != curVersionCodeInPrefs) {
            editor.putInt("VersionChecker_prev_version_code", curVersionCodeInPrefs);
            editor.putInt("VersionChecker_current_version_code", currentVersionCode);
            editor.putBoolean("VersionChecker_show_whats_new", true);
            editor.putBoolean("pref_show_update_summary", true);

            editor.commit();
        } else {
            // With an unchanged version, these calls only fill in the launch time and install day
            // if still unset; the other two branches skip them.
            getFirstLaunchTime();
            getInstallDayStartTime();
        }
    }
}
