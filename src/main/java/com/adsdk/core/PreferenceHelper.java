/*
 * Reads and writes integers in the OxSDK_switchMediation preference file, which here holds the
 * mediation type. getMediationType falls back to OxAdSdkManager's default platform until
 * setMediationType stores a value.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

/**
 * preference helper class
 */

public class PreferenceHelper {

    public static int readIntPreference(Context context, String key, int defaultValue) {
        SharedPreferences sharedPreferences =
            context.getSharedPreferences("OxSDK_switchMediation", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void writeIntPreference(Context context, String key, int value) {
        SharedPreferences sharedPreferences =
            context.getSharedPreferences("OxSDK_switchMediation", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(key, value);
        // apply writes to disk asynchronously, but reads in the same process see the new value at
        // once.
        edit.apply();
    }

    public static int getMediationType(Context context) {
        // The default is fetched on every call and applies only while nothing is stored under
        // mediationTypeKey.
        return readIntPreference(context, "mediationTypeKey", OxAdSdkManager.getInstance().getDefaultMediationPlatform());
    }

    public static void setMediationType(Context context, int mediationType) {
        writeIntPreference(context, "mediationTypeKey", mediationType);
    }
}
