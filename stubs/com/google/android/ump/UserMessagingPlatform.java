/*
 * Stand-in for Google's User Messaging Platform (UMP) SDK. Plain, not rebuilt: no Google server is
 * contacted, so a consent info update always fails with an internet error, the status stays
 * UNKNOWN, no form is available and a form request reports that error to its dismiss listener.
 * Callbacks arrive on the main thread, as with the real SDK.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    private static final String NO_SERVER = "Consent server not reachable (stand-in SDK)";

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
            FormError error = new FormError(FormError.ErrorCode.INTERNET_ERROR, NO_SERVER);
            new Handler(Looper.getMainLooper()).post(() -> onFailure.onConsentInfoUpdateFailure(error));
        }

        @Override
        public int getConsentStatus() {
            return ConsentStatus.UNKNOWN;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }
    }
}
