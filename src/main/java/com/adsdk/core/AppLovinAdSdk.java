/*
 * AppLovin MAX implementation of OxSdkApi, held as a lazily created singleton. initialize stores
 * the application context, queues the listener, sets the mediation provider and asks AppLovin to
 * start. postInit starts APS immediately, without waiting for completion. The AppLovin callback
 * runs onSdkConfigured, which applies the cache-disabled ad unit IDs from metadata, sets the
 * initialized flag, maps the consent dialog state into sdkConfiguration, and then notifies and
 * clears the queued listeners. The listener list and the initialized flag are the state shared
 * between initialize and that callback.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.OxSdkConfiguration;
import com.adsdk.android.ads.config.OxSdkConfigurationImpl;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.ArrayList;

import sdkinfo.SdkVersionHelper;

public class AppLovinAdSdk implements OxSdkApi {
    public static volatile AppLovinAdSdk instance = null;

    /**
     * Null until initialize runs; enableDebug and applyDisabledCacheIds pass this field to
     * AppLovin, so before initialize they receive null.
     */
    public Context context;
    public final OxSdkConfigurationImpl sdkConfiguration;
    /**
     * Volatile because it is set in the AppLovin callback and may be read from another thread.
     */
    public volatile boolean initialized;
    /**
     * Listeners waiting for the AppLovin callback; it notifies them in order and then empties the
     * list.
     */
    public final ArrayList<OnSdkInitializationListener> listeners;
    public boolean debugEnabled = false;

    public static AppLovinAdSdk getInstance() {
        if (instance == null) {
            synchronized (AppLovinAdSdk.class) {
                if (instance == null) {
                    instance = new AppLovinAdSdk();
                }
            }
        }
        return instance;
    }

    public AppLovinAdSdk() {
        sdkConfiguration = new OxSdkConfigurationImpl();
        listeners = new ArrayList<>();
    }

    @Override
    public void enableDebug(boolean debug) {
        debugEnabled = debug;
        AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(debug);
    }

    @Override
    public OxSdkConfigurationImpl getSdkConfiguration() {
        return sdkConfiguration;
    }

    @Override
    public String getSdkVersion() {
        return SdkVersionHelper.getSdkVersion(this);
    }

    @Override
    public void initialize(@NonNull Context context, @Nullable OnSdkInitializationListener listener) {
        this.context = context.getApplicationContext();
        // A repeat call after completion only fires the new listener; the listener is not queued.
        if (isSdkInitialed()) {
            if (listener != null) listener.onInitializationComplete();
            return;
        }
        getSdkVersion();
        // Indicate that the SDK is initializing.
        initialized = false;

        // Add the listener to the list.
        if (listener != null) {
            // Queued rather than called, because completion is only known in the callback.
            listeners.add(listener);
        }
        // The provider is set before initializeSdk so it applies to this initialization.
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        // Initialize the AppLovin SDK
        AppLovinSdk.initializeSdk(context, configuration -> {
            onSdkConfigured("MAX", context, configuration);
        });
        // Runs right after initialization is requested, before onSdkConfigured has run.
        postInit(context);
    }

    @Override
    public boolean isSdkInitialed() {
        return initialized;
    }

    @Override
    public void setCoreLevel(Context context, int level) {
        // Example: with a remote depth level of 5, levels 5 or 8 mark the user deep and level 4
        // changes nothing; nothing here resets the flag to false.
        int depthUserLevel = OxRemoteConfigHelper.getDepthUserLevel();
        if (level >= depthUserLevel) {
            KeywordsManager.getInstance().setDeepUser(true);
        }
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context consentReference) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, consentReference);
    }

    @Override
    public void setMute(Context context, boolean muted) {
        AppLovinSdk.getInstance(context).getSettings().setMuted(muted);
    }

    @Override
    public void setUserId(Context context, String userId) {
        AppLovinSdk.getInstance(context).setUserIdentifier(userId);
    }

    @Override
    public boolean shouldShowConsentDialog() {
        // True only after onSdkConfigured has stored APPLIES from AppLovin's configuration.
        return getSdkConfiguration().getConsentDialogState() == OxSdkConfiguration.ConsentDialogState.APPLIES;
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    private void onSdkConfigured(final String mediationProvider, Context context,
                                 final AppLovinSdkConfiguration configuration) {
        // Extra parameters are applied before the flag flips, so a listener that sees initialized
        // as true also sees them set.
        applyDisabledCacheIds();
        initialized = true;
        getSdkVersion();

        // Map AppLovin's consent dialog state to the SDK's own configuration.
        AppLovinSdkConfiguration.ConsentDialogState consentDialogState = configuration.getConsentDialogState();
        if (consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
            sdkConfiguration.setConsentDialogState(OxSdkConfiguration.ConsentDialogState.APPLIES);
        } else if (consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
            sdkConfiguration.setConsentDialogState(OxSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY);
        } else {
            sdkConfiguration.setConsentDialogState(OxSdkConfiguration.ConsentDialogState.UNKNOWN);
        }

        // Let all listeners know that the sdk has been initialized
        int size = listeners.size();
        // The size is read once; a listener added during notification is not called in this loop
        // but is removed by the clear below.
        for (int i = 0; i < size; i++) {
            final OnSdkInitializationListener listener = listeners.get(i);
            if (listener != null) {
                listener.onInitializationComplete();
            }
        }
        // Cleared so an already-notified listener is not fired again by a later callback.
        listeners.clear();
        // Consent managers are told the context is ready only after every queued listener has run.
        ConsentManagerRegistry.INSTANCE.notifyContextReady(context);
    }

    public final void applyDisabledCacheIds() {
        // The metadata value is forwarded unchanged; a,b is accepted, while a, b throws because of
        // the space, as does any value with a full-width comma (U+FF0C).
        final String disabledIds = ApsAdHelper.readMetaString(context, "ox.cache.disabled.ids");
        if (disabledIds == null || disabledIds.length() == 0) return;

        if (disabledIds.contains(" ")) {
            throw new IllegalArgumentException("Space is not allowed in metadata:ox.cache.disabled.ids");
        }

        if (disabledIds.contains("\uff0c")) {
            throw new IllegalArgumentException("\uff0c is not allowed in metadata:ox.cache.disabled.ids");
        }

        AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
        // With no settings object, the IDs are skipped quietly instead of throwing.
        if (settings == null) {
            return;
        }
        settings.setExtraParameter("disable_b2b_ad_unit_ids", disabledIds);
        AdLog.logVerbose("Setting cache disabled ids:" + disabledIds);
    }

    public final void postInit(Context context) {
        ApsAdHelper.initAps(context);
    }
}
