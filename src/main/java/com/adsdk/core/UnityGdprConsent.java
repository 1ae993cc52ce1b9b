package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.unity3d.ads.metadata.MetaData;

/**
 * Stores a Unity Ads GDPR consent choice together with a flag recording that a choice was made.
 */
public class UnityGdprConsent {

    /**
     * Stores the user's GDPR consent choice in UnityAds MetaData and marks it as set.
     *
     * @param context   context used for the metadata and the preferences.
     * @param consent   true if the user opted in to personalized ads,
     *                  false for non-personalized ads only.
     */
    public static synchronized void setGdprConsent(@NonNull Context context, boolean consent) {
        MetaData metaData = new MetaData(context);
        metaData.set("gdpr.consent", consent);
        metaData.commit();

        // The has_set flag lives in the same preferences file that UnityGdprHelper reads, so
        // initGdprConsent will no longer apply its default.
        SharedPreferences prefs = context.getSharedPreferences("OxSdk_pref_unity_ads_gdpr", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("has_set", true).apply();
    }
}
