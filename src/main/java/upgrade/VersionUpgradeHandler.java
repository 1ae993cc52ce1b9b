package upgrade;

import android.content.Context;

import call.free.international.phone.callfree.tools.AppPrefs;

/**
 * Runs once after the app is updated to a newer version code (see CommonTools.isVersionUpgraded).
 */
public final class VersionUpgradeHandler {

    private VersionUpgradeHandler() {
    }

    /**
     * A new version registers its push token again: MainActivity.onResume registers it while
     * pref_call_reg_ready is false.
     */
    public static void onUpgrade(Context context) {
        AppPrefs.getInstance().getSettingPrefs().edit().putBoolean("pref_call_reg_ready", false).apply();
    }
}
