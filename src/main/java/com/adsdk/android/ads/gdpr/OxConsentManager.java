package com.adsdk.android.ads.gdpr;

import android.app.Activity;

import com.adsdk.core.ConsentManagerRegistry;

/**
 * The app's entry to GDPR consent. It hands each call to ConsentManagerRegistry, which picks
 * the MAX or the Google UMP consent manager.
 */
public class OxConsentManager {

    private static volatile OxConsentManager instance;

    private OxConsentManager() {
    }

    public static OxConsentManager getInstance() {
        if (instance == null) {
            synchronized (OxConsentManager.class) {
                if (instance == null) {
                    instance = new OxConsentManager();
                }
            }
        }
        return instance;
    }

    /**
     * policyUrl is the app's privacy policy; the consent dialog links to it.
     */
    public void initialize(Activity activity, GDPRTool defaultTool, String policyUrl,
                           ConsentCheckResultListener listener) {
        ConsentManagerRegistry.INSTANCE.init(activity, defaultTool, policyUrl, listener);
    }

    /**
     * @return true if a dialog is shown.
     */
    public boolean showConsentDialog(Activity activity, boolean forceToShow,
                                     ConsentDialogDismissCallback callback) {
        return ConsentManagerRegistry.INSTANCE.showConsentDialog(activity, forceToShow, callback);
    }

    public boolean isSubjectToGDPR() {
        return ConsentManagerRegistry.INSTANCE.isSubjectToGdpr();
    }
}
