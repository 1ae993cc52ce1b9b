/*
 * Static logging helpers that write to Android logcat under one fixed tag, and only while
 * debugEnabled is true. Every method puts a mediation prefix from getLogPrefix in front of the
 * message. The tagged variants also put "[tag] " first, so a line reads like "[tag] [Mediation:
 * MAX], message".
 */
package com.adsdk.core;

import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OxAdSdkManager;

public class AdLog {
    private static final String OX_AD_SDK_LOG_TAG = "OxAdSdk";

    /**
     * Public and static, with a default of false, so nothing is logged until setDebugEnabled(true)
     * runs or this field is set directly.
     */
    public static boolean debugEnabled = false;
    public static void setDebugEnabled(boolean debugEnabled) {
        AdLog.debugEnabled = debugEnabled;
    }

    public static void logError(String message) {
        if (debugEnabled) {
            String prefix = getLogPrefix();
            Log.e(OX_AD_SDK_LOG_TAG, prefix + message);
        }
    }

    public static void logInfo(String message) {
        if (debugEnabled) {
            String prefix = getLogPrefix();
            Log.i(OX_AD_SDK_LOG_TAG, prefix + message);
        }
    }

    public static void logVerbose(String message) {
        if (debugEnabled) {
            String prefix = getLogPrefix();
            Log.v(OX_AD_SDK_LOG_TAG, prefix + message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (debugEnabled) {
            String prefix = getLogPrefix();
            message = prefix + message;
            Log.w(OX_AD_SDK_LOG_TAG, "[" + tag + "] " + message);
        }
    }

    public static void logDebugWithTag(String tag, String message) {
        if (debugEnabled) {
            String prefix = getLogPrefix();
            Log.d(OX_AD_SDK_LOG_TAG, "[" + tag + "] " + prefix + message);
        }
    }

    public static void logErrorWithTag(String tag, String message) {
        if (debugEnabled) {
            String prefix = getLogPrefix();
            message = prefix + message;
            Log.e(OX_AD_SDK_LOG_TAG, "[" + tag + "] " + message);
        }
    }

    /**
     * Returns "" until OxAdSdkManager reports that it is initialized and has a context. After
     * that, mediation platform 0 maps to the MAX prefix and 1 to the AdMob prefix, and any other
     * value gives "". For example, platform 1 with message "x" logs "[Mediation: AdMob], x".
     */
    public static String getLogPrefix() {
        if (!OxAdSdkManager.getInstance().isSdkInitialed()) {
            return "";
        }

        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return "";
        }

        int mediatorInt = OxAdSdkManager.getInstance().getMediationPlatform(context);
        if (mediatorInt == 0) {
            return "[Mediation: MAX], ";
        }
        if (mediatorInt == 1) {
            return "[Mediation: AdMob], ";
        }

        return "";
    }
}
