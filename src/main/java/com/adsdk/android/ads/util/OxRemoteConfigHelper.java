package com.adsdk.android.ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.android.ads.gdpr.GdprToolProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad SDK's remote config values (Firebase Remote Config). A key that is not set reads as
 * Firebase's default (0, 0.0 or ""), which turns the matching feature off.
 */
public class OxRemoteConfigHelper {

    /** Percent of the heap in use at which a format stops showing ads; 0 = no limit. */
    public static final String KEY_MEMORY_LIMIT_PREFIX = "ox_memory_limit_";
    /** Six comma-separated USD thresholds of the daily revenue tiers: top 10% ... top 60%. */
    public static final String KEY_TOP_VALUES = "ox_iaa_top_values";
    /** Core level from which the user counts as a deep user; 0 = never. */
    public static final String KEY_DEPTH_USER_LEVEL = "ox_depth_user_level";
    /** Comma-separated targeting keywords sent with every MAX request. */
    public static final String KEY_KEYWORDS = "ox_keywords";
    public static final String KEY_AD_LTV_MEDIUM = "ox_ad_ltv_medium";
    public static final String KEY_AD_LTV_HIGH = "ox_ad_ltv_high";
    /** Bit mask of the keyword types to send: 4 user group, 8 deep user, 16 LTV level. */
    public static final String KEY_KEYWORD_TYPES = "ox_keyword_types";
    /** "MAX" or "GOOGLE_UMP": the consent tool to use instead of the app's default. */
    public static final String KEY_GDPR_TOOL = "ox_gdpr_tool";

    public static boolean isMemoryLimitReached(String format) {
        long limitPercent = config().getLong(KEY_MEMORY_LIMIT_PREFIX + format);
        if (limitPercent <= 0) {
            return false;
        }
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return used * 100 >= limitPercent * runtime.maxMemory();
    }

    /**
     * Thresholds in USD, index 0 = top 10% up to index 5 = top 60%; a missing or bad entry is 0.
     */
    public static double[] getTopValuesConfig() {
        double[] values = new double[6];
        String raw = config().getString(KEY_TOP_VALUES);
        if (TextUtils.isEmpty(raw)) {
            return values;
        }
        String[] parts = raw.split(",");
        for (int i = 0; i < values.length && i < parts.length; i++) {
            try {
                values[i] = Double.parseDouble(parts[i].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return values;
    }

    public static int getDepthUserLevel() {
        long level = config().getLong(KEY_DEPTH_USER_LEVEL);
        return level <= 0 ? Integer.MAX_VALUE : (int) level;
    }

    /**
     * A new, mutable list each call.
     */
    public static List<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        String raw = config().getString(KEY_KEYWORDS);
        if (!TextUtils.isEmpty(raw)) {
            for (String keyword : raw.split(",")) {
                if (!keyword.trim().isEmpty()) {
                    keywords.add(keyword.trim());
                }
            }
        }
        return keywords;
    }

    public static double getAdLtvMedium() {
        return config().getDouble(KEY_AD_LTV_MEDIUM);
    }

    public static double getAdLtvHigh() {
        return config().getDouble(KEY_AD_LTV_HIGH);
    }

    public static int getAllowedKeywordType() {
        return (int) config().getLong(KEY_KEYWORD_TYPES);
    }

    /**
     * Keeps the remote consent tool for the next GdprToolProvider.initialize; an unknown or empty
     * value removes it, so the app's default applies.
     */
    public static void saveGdprTool() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        GDPRTool tool = GdprToolProvider.parse(config().getString(KEY_GDPR_TOOL));
        SharedPreferences.Editor editor = context
                .getSharedPreferences(GdprToolProvider.PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (tool == null) {
            editor.remove(GdprToolProvider.KEY_GDPR_TOOL);
        } else {
            editor.putString(GdprToolProvider.KEY_GDPR_TOOL, tool.name());
        }
        editor.apply();
    }

    private static FirebaseRemoteConfig config() {
        return FirebaseRemoteConfig.getInstance();
    }
}
