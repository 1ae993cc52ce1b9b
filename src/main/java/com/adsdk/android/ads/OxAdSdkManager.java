/*
 * Singleton facade that forwards ad SDK calls to one of two OxSdkApi singletons. The persisted
 * mediation type picks the target: 0 gives AppLovinAdSdk and 1 gives SdkManagerImpl, and it is
 * held in mAdManager. initialize selects the implementation from that stored type, then either
 * reports completion at once or starts it along with the store-URL, core-level and keywords
 * helpers. switchMediationPlatform, called directly or through the remote config flag, rewrites
 * the stored type and initializes as needed. Forwarding setters do nothing while mAdManager is
 * null, but consent and core level are still written to their own stores.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.config.OxSdkConfigurationImpl;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdLtvTracker;
import com.adsdk.core.AppLovinAdSdk;
import com.adsdk.core.CoreLevelStore;
import com.adsdk.core.KeywordsManager;
import com.adsdk.core.OxSdkApi;
import com.adsdk.core.PreferenceHelper;
import com.adsdk.core.PubMaticHelper;
import com.adsdk.core.SdkManagerImpl;
import com.adsdk.core.UnityGdprHelper;
import com.amazon.device.ads.AdRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import sdkinfo.SdkVersionHelper;

/**
 * Facade over the platform implementation stored in PreferenceHelper. Most calls are no-ops or
 * defaults until initialize or switchMediationPlatform selects one.
 */
public class OxAdSdkManager implements OxSdkApi {

    private static final String TAG = "AdSdkManager";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    private static volatile OxAdSdkManager instance;

    private Context mContext;
    private AdEventCallback mAdEventCallback;
    private OxSdkApi mAdManager;
    /**
     * Only stored and returned here; initialize and switchMediationPlatform choose the platform
     * from PreferenceHelper, not from this field.
     */
    private int mDefaultMediationPlatform = 0;
    private boolean mDebugEnabled = false;

    private OxAdSdkManager() {
    }

    /**
     * Both APS logging and test mode follow the same flag.
     */
    private void enableApsDebug(boolean debug) {
        AdRegistration.enableLogging(debug);
        AdRegistration.enableTesting(debug);
    }

    /**
     * The second null check inside the lock stops two racing threads from each creating an
     * instance.
     */
    public static OxAdSdkManager getInstance() {
        if (instance == null) {
            synchronized (OxAdSdkManager.class) {
                if (instance == null) {
                    instance = new OxAdSdkManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void enableDebug(boolean debug) {
        // Recorded locally; only an implementation already assigned at call time receives the flag
        // from this method.
        mDebugEnabled = debug;
        AdLog.setDebugEnabled(debug);
        if (mAdManager != null)
            mAdManager.enableDebug(debug);
        enableApsDebug(debug);
    }

    public AdEventCallback getAdEventCallback() {
        return mAdEventCallback;
    }

    public Context getContext() {
        return mContext;
    }

    public int getDefaultMediationPlatform() {
        return mDefaultMediationPlatform;
    }

    public int getFrequencyOfEvent(int minutes) {
        return AdEventLogger.getEventFrequency(minutes);
    }

    public double getLtAdValue() {
        return AdLtvTracker.getStoredLtv();
    }

    public int getMediationPlatform(Context context) {
        return PreferenceHelper.getMediationType(context);
    }

    @Override
    public OxSdkConfigurationImpl getSdkConfiguration() {
        // Without an implementation, each call returns a fresh default configuration, so changes
        // made to it are not kept.
        if (mAdManager == null) {
            return new OxSdkConfigurationImpl();
        }
        return mAdManager.getSdkConfiguration();
    }

    @Override
    public void initialize(@NonNull Context context, @Nullable OnSdkInitializationListener listener) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // retained.
        this.mContext = context.getApplicationContext();
        // Reads the persisted type; any value other than 0 or 1 throws below before any state
        // besides mContext changes.
        int mediationPlatform = getMediationPlatform(context);
        // 0 selects the AppLovin MAX implementation, 1 the alternative one
        if (mediationPlatform == 0) {
            mAdManager = AppLovinAdSdk.getInstance();
        } else if (mediationPlatform == 1) {
            mAdManager = SdkManagerImpl.getInstance();
        } else {
            throw new IllegalArgumentException("Unknown Platform");
        }
        // When already initialized, the listener fires synchronously and the helper setup below is
        // not repeated.
        if (isSdkInitialed()) {
            if (listener != null) {
                listener.onInitializationComplete();
            }
            return;
        }
        // The implementation is started first; the store URL, core level and keywords helpers are
        // initialized right after, without waiting for completion.
        mAdManager.initialize(context, listener);
        PubMaticHelper.setStoreUrlFromPackage(context);
        CoreLevelStore.getInstance().init(context);
        KeywordsManager.getInstance().init(context);
    }

    public boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    @Override
    public boolean isSdkInitialed() {
        // False before initialize assigns an implementation, and false while that implementation
        // is still starting.
        return mAdManager != null && mAdManager.isSdkInitialed();
    }

    public void onRemoteConfigFetchCompleted() {
        OxRemoteConfigHelper.saveGdprTool();
    }

    public void setAdEventCallback(AdEventCallback adEventCallback) {
        mAdEventCallback = adEventCallback;
    }

    @Override
    public void setCoreLevel(Context context, int level) {
        if (mAdManager != null) {
            mAdManager.setCoreLevel(context, level);
        }
        // Stored even when no implementation exists yet.
        CoreLevelStore.getInstance().setCoreLevel(level);
    }

    public void setDefaultMediationPlatform(int defaultMediationPlatform) {
        this.mDefaultMediationPlatform = defaultMediationPlatform;
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context consentReference) {
        if (mAdManager != null) {
            mAdManager.setHasUserConsent(hasUserConsent, consentReference);
        }
        // Unity consent is updated whether or not an implementation exists.
        UnityGdprHelper.setGdprConsent(consentReference, hasUserConsent);
    }

    @Override
    public void setMute(Context context, boolean muted) {
        if (mAdManager != null) {
            mAdManager.setMute(context, muted);
        }
    }

    @Override
    public void setUserId(Context context, String userId) {
        if (mAdManager != null) {
            mAdManager.setUserId(context, userId);
        }
    }

    @Override
    public boolean shouldShowConsentDialog() {
        return mAdManager != null && mAdManager.shouldShowConsentDialog();
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        if (mAdManager != null)
            mAdManager.showMediationDebugger(activity);
    }

    /**
     * Replaces the active implementation before checking anything else. When the platform is
     * unchanged and already initialized, nothing is initialized and the listener fires at once.
     */
    public void switchMediationPlatform(Context context, int platform, @Nullable OnSdkInitializationListener listener) {
        // mAdManager is reassigned before any check, so the initialization checks below apply to
        // the requested platform's singleton.
        if (platform == 0) {
            mAdManager = AppLovinAdSdk.getInstance();
        } else if (platform == 1) {
            mAdManager = SdkManagerImpl.getInstance();
        } else {
            throw new IllegalArgumentException("Unknown Platform");
        }
        int mediationPlatform = getMediationPlatform(context);
        // Example: stored 0, request 1 with that singleton not started: type 1 is saved and the
        // SDK initializes. Request 1 with that singleton already started: type 1 is saved and the
        // listener fires at once. Stored 1, request 1, not started: it initializes without
        // rewriting the preference.
        if (platform != mediationPlatform || !isSdkInitialed()) {
            if (platform != mediationPlatform) {
                PreferenceHelper.setMediationType(context, platform);
                // This queries the newly assigned implementation, not the one used before the
                // switch.
                if (isSdkInitialed()) {
                    if (listener != null) {
                        listener.onInitializationComplete();
                    }
                    return;
                }
            }
            mAdManager.initialize(context, listener);
        } else if (listener != null) {
            listener.onInitializationComplete();
        }
    }

    public int switchMediationPlatformByRemoteConfig(Context context, OnSdkInitializationListener listener) {
        int platform = 0;
        // Only a remote value of exactly 1 selects platform 1; any other value, including the
        // library default of 0 for an absent key, selects 0.
        if (FirebaseRemoteConfig.getInstance().getLong("ad_md_style") == 1) {
            platform = 1;
        }
        switchMediationPlatform(context, platform, listener);
        // Returns the platform that was applied, so callers can act on it.
        return platform;
    }

    public void trackEvent(@NonNull String event, @Nullable Bundle params) {
        AdEventLogger.logEventWithDeviceInfo(event, params);
    }

    @Override
    public String getSdkVersion() {
        return SdkVersionHelper.getSdkVersion(this);
    }
}
