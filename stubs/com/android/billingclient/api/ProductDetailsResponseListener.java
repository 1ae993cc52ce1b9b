package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing listener of the same name (see BillingClient). */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
