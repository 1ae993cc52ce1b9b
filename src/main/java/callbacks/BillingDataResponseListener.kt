package callbacks

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * Receives the billing data: purchase flow results, product details and purchase queries.
 */
interface BillingDataResponseListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {}

    fun onBillingDataResponse(billingResult: BillingResult, productDetails: List<ProductDetails>) {}

    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>?) {}
}
