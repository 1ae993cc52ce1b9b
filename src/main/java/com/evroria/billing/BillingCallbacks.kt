package com.evroria.billing

import com.android.billingclient.api.BillingFlowParams

/**
 * Receives the outcome of drafting a billing flow; only [onBillingFlowParams] must be implemented.
 */
interface BillingFlowCallback {
    fun onBillingFlowParams(params: BillingFlowParams)

    /**
     * Called with true when a product details refresh starts. It is called with false, on the main
     * thread, before the outcome.
     */
    fun setRefreshing(refreshing: Boolean) {}

    fun onProductOwned(product: String) {}

    fun onProductUnavailable(product: String) {}

    fun onOwnedSubscriptions(ownedSubs: List<String>) {}
}
