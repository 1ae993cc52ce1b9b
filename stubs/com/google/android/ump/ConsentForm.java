/*
 * Stand-in for Google's User Messaging Platform (UMP) SDK: the consent form's dismiss listener.
 * Only the members the app's code calls.
 */
package com.google.android.ump;

import androidx.annotation.Nullable;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed normally. */
        void onConsentFormDismissed(@Nullable FormError formError);
    }
}
