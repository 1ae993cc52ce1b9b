/*
 * Declares the SDK's main entry points: initialization with an optional completion listener,
 * status and version queries, debug and mute switches, and the mediation debugger. It also covers
 * user consent, configuration access, and user id and core level settings.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.OxSdkConfigurationImpl;

/**
 * core api of ox ad sdk.
 */

public interface OxSdkApi {

    boolean isSdkInitialed();

    String getSdkVersion();

    boolean shouldShowConsentDialog();

    /**
     * The context must be non-null, while the initialization listener may be null.
     */
    void initialize(@NonNull Context context, @Nullable final OnSdkInitializationListener initializationCallback);

    void enableDebug(boolean enableDebug);

    void setMute(Context context, boolean isMuted);

    void showMediationDebugger(Activity activity);

    void setHasUserConsent(boolean hasUserConsent, Context context);

    OxSdkConfigurationImpl getSdkConfiguration();

    void setUserId(Context context, String idString);

    void setCoreLevel(Context context, int coreLevel);
}
