package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing listener of the same name (see BillingClient). */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchaseHistoryList);
}
