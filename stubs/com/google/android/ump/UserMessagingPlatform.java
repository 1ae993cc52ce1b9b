/*
 * Stand-in for Google's User Messaging Platform (UMP) SDK. Plain, not rebuilt: no Google server is
 * contacted. A consent info update succeeds with the answer the server would give from where the
 * device is, taken from the system property callfree.consent.applies (true: consent is REQUIRED and
 * a form is available; otherwise NOT_REQUIRED, no form). A form request cannot load the form and
 * reports an internet error to its dismiss listener. Callbacks arrive on the main thread, as with
 * the real SDK.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    private static final String NO_SERVER = "Consent server not reachable (stand-in SDK)";
    private static final String CONSENT_PROPERTY = "callfree.consent.applies";

    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new StandInConsentInformation();
        }
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        dismissWithError(listener);
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        dismissWithError(listener);
    }

    private static void dismissWithError(ConsentForm.OnConsentFormDismissedListener listener) {
        FormError error = new FormError(FormError.ErrorCode.INTERNET_ERROR, NO_SERVER);
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(error));
    }

    private static class StandInConsentInformation implements ConsentInformation {

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public int getConsentStatus() {
            return Boolean.getBoolean(CONSENT_PROPERTY) ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return Boolean.getBoolean(CONSENT_PROPERTY);
        }
    }
}
