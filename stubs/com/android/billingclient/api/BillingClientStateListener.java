package com.android.billingclient.api;

/** Stand-in for the Play Billing listener of the same name (see BillingClient). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
