package com.adsdk.android.ads.gdpr;

/**
 * Receives the result of the consent check: true when the user is subject to GDPR.
 */
public interface ConsentCheckResultListener {

    void onConsentCheckResult(boolean isSubjectToGdpr);
}
