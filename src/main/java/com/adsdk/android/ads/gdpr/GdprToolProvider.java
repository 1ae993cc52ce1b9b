package com.adsdk.android.ads.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Gives the consent tool chosen by remote config (saved by OxRemoteConfigHelper.saveGdprTool).
 * getTool returns null when none was saved, and the caller's default applies.
 */
public class GdprToolProvider {

    public static final String PREFS_NAME = "OxSDK_gdpr_tool";
    public static final String KEY_GDPR_TOOL = "gdpr_tool";

    private static GDPRTool tool;

    public static void initialize(Activity activity) {
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        tool = parse(prefs.getString(KEY_GDPR_TOOL, null));
    }

    @Nullable
    public static GDPRTool getTool() {
        return tool;
    }

    /**
     * Turns a saved name ("MAX" or "GOOGLE_UMP") into the tool; anything else gives null.
     */
    @Nullable
    public static GDPRTool parse(@Nullable String name) {
        if (name == null) {
            return null;
        }
        for (GDPRTool value : GDPRTool.values()) {
            if (value.name().equalsIgnoreCase(name.trim())) {
                return value;
            }
        }
        return null;
    }
}
