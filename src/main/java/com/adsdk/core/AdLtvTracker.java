package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

/**
 * The user's lifetime ad revenue in USD. Each impression's revenue is added, the total is kept in
 * prefs and set as the analytics user property lt_ad_value.
 */
public class AdLtvTracker {

    private static final String PREFS_NAME = "OxSDK_keywords_and_user_properties";
    private static final String KEY_LTV = "lt_ad_value";

    public static synchronized void addLtv(double revenue) {
        Context context = OxAdSdkManager.getInstance().getContext();
        // Without the SDK context there is nowhere to keep the total.
        if (context == null || revenue <= 0) {
            return;
        }
        double total = getStoredLtv() + revenue;
        prefs(context).edit().putString(KEY_LTV, String.valueOf(total)).apply();
        KeywordsManager.getInstance().setLtvUserProperty(context, String.valueOf(total));
    }

    public static synchronized double getStoredLtv() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return 0d;
        }
        try {
            return Double.parseDouble(prefs(context).getString(KEY_LTV, "0"));
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
