/*
 * Stand-in for the AppLovin MAX SDK: the user's GDPR consent flag, kept in memory.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static Boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent != null && hasUserConsent;
    }

    public static boolean isUserConsentSet(Context context) {
        return hasUserConsent != null;
    }
}
