package com.adsdk.android.ads.gdpr;

/**
 * Called when the consent dialog has been dismissed.
 */
public interface ConsentDialogDismissCallback {

    void onDismiss();
}
