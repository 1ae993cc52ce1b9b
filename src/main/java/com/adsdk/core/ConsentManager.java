/*
 * Bridges the custom consent screen to the SDK's consent flag. launchConsent or
 * launchSecondaryConsent stores the dismiss callback, starts the screen and begins listening to
 * the oxsdk_preferences file. When pref_custom_consent_string changes, 0 revokes consent and 1
 * grants it through OxAdSdkManager. Registered ConsentListeners then hear unset, denied or given,
 * and the preference listener unregisters itself.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.gdpr.custom.CustomConsentActivity;
import com.safedk.android.utils.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * consent manager
 */
public class ConsentManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    public volatile static ConsentManager instance;

    public final Context appContext;
    public final SharedPreferences preferences;

    public ConsentDismissCallback dismissCallback;
    /**
     * This set is read under this object's lock in onSharedPreferenceChanged, so any code that
     * changes it must take the same lock.
     */
    public final Set<ConsentListener> consentListeners = new HashSet<>();

    public ConsentManager(Context context) {
        // Only the application context is kept, so the singleton never holds on to an Activity
        // passed in.
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences("oxsdk_preferences", Context.MODE_PRIVATE);
    }

    public static ConsentManager getInstance(Context context) {
        // Only the first call's context is used; later calls return the same instance whatever
        // context they pass.
        if (instance == null) {
            synchronized (ConsentManager.class) {
                if (instance == null) {
                    instance = new ConsentManager(context);
                }
            }
        }

        return instance;
    }

    @Nullable
    public static String getConsentString() {
        return ConsentManagerRegistry.INSTANCE.getConfigKey();
    }

    public void launchSecondaryConsent(Activity activity, ConsentDismissCallback callback) {
        dismissCallback = callback;

        Intent secondaryConsentIntent = CustomConsentActivity.getSecondaryConsentIntent(activity);
        startActivitySafely(activity, secondaryConsentIntent);
        // Listening starts after the screen is launched and stops after the first change to the
        // consent key.
        registerPrefsListener();
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean isConsentUnset() {
        // -1 is the default for a missing key, so this is true both when nothing is stored and
        // when -1 was stored.
        return preferences != null
            && preferences.getInt("pref_custom_consent_string", -1) == -1;
    }

    public void notifyDismissed() {
        // Reading the field once keeps the null check and the call on the same callback even if
        // another launch replaces it in between.
        final ConsentDismissCallback consentDismissCallback = dismissCallback;
        if (consentDismissCallback != null) {
            consentDismissCallback.onDismiss();
        }
    }

    public final void registerPrefsListener() {
        if (preferences == null) {
            return;
        }

        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public final void unregisterPrefsListener() {
        if (preferences == null) {
            return;
        }

        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to other keys are ignored and leave the listener registered.
        if (("pref_custom_consent_string").equals(key)) {
            final int consentValue = preferences.getInt("pref_custom_consent_string", -1);
            // For example, value 1 grants consent, each listener gets onConsentGiven, and then
            // listening stops. Value -1 reaches listeners as unset without touching the SDK, and
            // any other value only unregisters the listener.
            switch (consentValue) {
                case 0:
                    revokeConsent();
                    break;
                case 1:
                    grantConsent();
                    break;
                default:
                    break;
            }

            synchronized (this) {
                for (ConsentListener listener : consentListeners) {
                    switch (consentValue) {
                        case -1:
                            listener.onConsentUnset();
                            break;
                        case 0:
                            listener.onConsentDenied();
                            break;
                        case 1:
                            listener.onConsentGiven();
                            break;
                        default:
                            break;
                    }
                }
            }

            unregisterPrefsListener();
        }
    }

    public final void grantConsent() {
        OxAdSdkManager.getInstance().setHasUserConsent(true, appContext);
    }

    public final void revokeConsent() {
        OxAdSdkManager.getInstance().setHasUserConsent(false, appContext);
    }

    public void launchConsent(Activity activity, ConsentDismissCallback callback) {
        dismissCallback = callback;

        Intent secondaryConsentIntent = CustomConsentActivity.getConsentIntent(activity);
        startActivitySafely(activity, secondaryConsentIntent);
        registerPrefsListener();
    }

    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is skipped silently, while the activity itself must be non-null.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public interface ConsentDismissCallback {
        void onDismiss();
    }

    public interface ConsentListener {
        void onConsentUnset();

        void onConsentDenied();

        void onConsentGiven();
    }
}
