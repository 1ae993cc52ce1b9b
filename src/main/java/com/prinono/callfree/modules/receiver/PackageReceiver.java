/*
 * Reacts to package add, remove and replace broadcasts by keeping stored preferences in step with
 * installed packages. These are the emoji style choice, a list of installed keyboard theme
 * packages, the stored version of the color emoji package and the selected keyboard theme. Adds
 * and removes also post a refresh event for recommended apps, and any broadcast about the app's
 * own package reschedules three alarms. Each section tests the action and the package on its own,
 * so one broadcast can touch several sections, each committing through the same editor.
 */
package com.prinono.callfree.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import lib.common.util.AppInstallChecker;

import call.free.international.phone.call.R;

import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.modules.event.OnRefreshRecommendAppsEvent;
import com.prinono.callfree.utils.AccountLogger;
import com.prinono.callfree.utils.AppPreferences;

import org.greenrobot.eventbus.EventBus;

public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The package name is read from the data string as the text after its first colon; for
        // example "package:com.x.y" gives "com.x.y".
        String[] strings = intent.getDataString().split(":");
        String pkg = strings[1];

        SharedPreferences preferences = AppPreferences.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        if (action.equals(Intent.ACTION_PACKAGE_REMOVED) || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            try {
                // Any exception from posting the event is swallowed, so the preference updates
                // below still run.
                EventBus.getDefault().post(new OnRefreshRecommendAppsEvent(pkg));
            } catch (Exception e) {
            }
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (pkg.contains("com.emojifamily.emoji.keyboard.style.happyemoji")) {
                    // The style is stored as a string and read back with Integer.parseInt. "0" is
                    // the default and the reset value; 4 is tied to happyemoji, 3 to twitteremoji
                    // and 5 to coloremoji.
                    editor.putString("kbd_emoji_style", "4").commit();
                } else if (pkg.contains("com.emojifamily.emoji.keyboard.font.twitteremoji")) {
                    editor.putString("kbd_emoji_style", "3").commit();
                }
            }

            if (ThemeCompatUtil.isSupportedThemePkg(pkg)) {
                // Installed theme packages are kept as one comma-terminated string; for example,
                // removing a.b turns "a.b,c.d," into "c.d,". An add appends without checking for
                // an existing entry, so adding the same package twice stores it twice.
                String installedPkgs = preferences.getString("keyboard_theme_pkgs_installed", "");
                if (action.equals(Intent.ACTION_PACKAGE_ADDED) && ThemeCompatUtil.validThemePackage(context, pkg)) {
                    installedPkgs += pkg + ",";
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && installedPkgs.contains(pkg)) {
                    installedPkgs = installedPkgs.replace(pkg + ",", "");
                }
                editor.putString("keyboard_theme_pkgs_installed", installedPkgs).commit();
            }
        }

        if (pkg.contains("com.emojifamily.emoji.keyboard.style.happyemoji") && action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // Removing happyemoji resets the style only when style 4 is selected, and unlike the
            // coloremoji branch it does so even when the removal is part of an update.
            int emojiStyle = Integer.parseInt(preferences.getString("kbd_emoji_style", "0"));
            if (emojiStyle == 4) {
                editor.putString("kbd_emoji_style", "0").commit();
            }
        }

        if (pkg.contains("com.emojifamily.emoji.keyboard.style.coloremoji")) {

            int emojiStyle = Integer.parseInt(preferences.getString("kbd_emoji_style", "0"));
            // For coloremoji, removal clears its stored version and, unless part of an update,
            // resets style 5. Add or replace
            // stores the installed version code.
            if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // For coloremoji, style 5 is reset only on a real uninstall and not on a removal
                // that is part of an update.
                if (emojiStyle == 5 && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    editor.putString("kbd_emoji_style", "0");
                }
                editor.remove("emoji_one_style_version");
                editor.commit();
            }
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED) || action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                editor.putInt("emoji_one_style_version", AppInstallChecker.getVersionCode(context, "com.emojifamily.emoji.keyboard.style.coloremoji")).commit();
            }
        }
        if (pkg.contains("com.emojifamily.emoji.keyboard.font.twitteremoji") && action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            int emojiStyle = Integer.parseInt(preferences.getString("kbd_emoji_style", "0"));
            if (emojiStyle == 3) {
                editor.putString("kbd_emoji_style", "0").commit();
            }
        }

        // Any broadcast about the app's own package, whatever its action, reschedules the wake-up,
        // tracker and expiry alarms.
        if ("call.free.international.phone.call".equals(pkg)) {
            AccountLogger.scheduleWakeupAlarm(context);
            AccountLogger.scheduleTrackerAlarm(context);
            AccountLogger.scheduleExpiredAlarm(context);
        }
        // Only a true uninstall, not one that is part of an update, of the Go theme package that
        // is also the selected keyboard theme resets the theme. The stored id and name go back to
        // the first entries of the theme arrays, and the stored package is cleared.
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            String goThemePkg = ThemeCompatUtil.getGoThemePkg(context);
            if (goThemePkg.equals(pkg)) {
                int[] themeIds = context.getResources().getIntArray(R.array.message_themeId);
                String[] themeNames = context.getResources().getStringArray(R.array.message_theme);
                String currenPkg = preferences.getString("keyboard_theme_pkg", "");
                if (!TextUtils.isEmpty(pkg) && pkg.equals(currenPkg)) {
                    editor.putString("keyboard_theme_id", String.valueOf(themeIds[0]));
                    editor.putString("keyboard_theme_pkg", "");
                    editor.putString("keyboard_theme_name", themeNames[0]);
                    editor.commit();
                    // Post the theme reset with a delay
                    final Handler handler = new Handler();
                    // The Handler is bound to the thread running onReceive, and the task runs 1500
                    // ms later with the same preferences.
                    handler.postDelayed(new ThemeResetTask(this, preferences), 1500);
                }// keyboard theme is removed if user chooses it.
            }
        }

    }
}
