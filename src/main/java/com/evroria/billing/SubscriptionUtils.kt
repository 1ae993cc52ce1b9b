/*
 * Tells whether a Play Billing product type string is the subscription type; null gives false.
 */
package com.evroria.billing

import com.android.billingclient.api.BillingClient

fun isSubscription(productType: String?): Boolean {
    return isSubsProduct(productType)
}

private fun isSubsProduct(productType: String?): Boolean {
    return productType == BillingClient.ProductType.SUBS
}
