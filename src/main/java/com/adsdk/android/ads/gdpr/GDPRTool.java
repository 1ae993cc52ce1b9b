package com.adsdk.android.ads.gdpr;

/**
 * Which consent tool asks the user: AppLovin MAX's own dialog or Google's User Messaging Platform.
 */
public enum GDPRTool {
    MAX,
    GOOGLE_UMP
}
