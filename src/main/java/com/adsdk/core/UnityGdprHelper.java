/*
 * Writes a GDPR consent flag into Unity Ads MetaData and records in the OxSdk_pref_unity_ads_gdpr
 * preferences that a value was set. initGdprConsent writes false only while nothing is recorded,
 * so it never overwrites an earlier setGdprConsent choice. Both methods lock the class, so that
 * check cannot interleave with a write.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.unity3d.ads.metadata.MetaData;

/**
 * Unity gdpr help class
 */

public class UnityGdprHelper {

    public static synchronized void initGdprConsent(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("OxSdk_pref_unity_ads_gdpr", Context.MODE_PRIVATE);
        boolean hasSet = sharedPreferences
            .getBoolean("has_set", false);

        if (!hasSet) {
            setGdprConsent(context, false);
        }
    }

    public static synchronized void setGdprConsent(@NonNull Context context, boolean isConsent) {
        MetaData metaData = new MetaData(context);
        metaData.set("gdpr.consent", isConsent);
        metaData.commit();

        SharedPreferences sharedPreferences = context.getSharedPreferences("OxSdk_pref_unity_ads_gdpr", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("has_set", true).apply();
    }
}
