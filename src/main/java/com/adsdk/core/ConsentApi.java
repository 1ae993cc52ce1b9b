/*
 * Declares the consent operations: setup with a Context, a check for an Activity reported to a
 * result listener, a consent query, and a dialog with a boolean result and a dismissal callback.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

import com.adsdk.android.ads.gdpr.ConsentCheckResultListener;
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback;

/**
 * consent api.
 */

public interface ConsentApi {

    void requestConsent(Activity activity, ConsentCheckResultListener gdprCheckConsentConsentCheckResultListener);

    boolean hasConsent();

    boolean showConsentDialog(Activity activity,
        boolean isRequiredOrUnknownGeo,
        ConsentDialogDismissCallback consentDialogDismissCallback);

    void initConsent(Context context);
}
