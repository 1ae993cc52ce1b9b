package config

import billing.BillingConfig
import com.android.billingclient.api.Purchase
import products.ProductRegistry

/**
 * BillingManager's view of the products: the ids come from, and the owned purchases go to,
 * ProductRegistry, which Billing reads.
 */
object ProductConfig {
    val productIds: BillingConfig
        get() = ProductRegistry.config()

    const val cacheKey = "product_details"

    fun storePurchases(purchases: List<Purchase>) {
        ProductRegistry.storePurchases(purchases)
    }
}
