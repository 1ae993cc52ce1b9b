package util

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResult

object ProductDetailsResults {
    /** An OK result with no details, for a product type with no configured ids. */
    fun empty(productType: String): ProductDetailsResult = ProductDetailsResult(
        BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.OK)
            .setDebugMessage("No $productType products configured")
            .build(),
        emptyList()
    )
}
