package products

import billing.BillingConfig
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import config.ProductConfig
import util.ProductDetailsCache

/**
 * Holds the product config, the purchases the last query found owned, and (through
 * ProductDetailsCache) the product details the last query found.
 */
object ProductRegistry {
    @Volatile
    private var config: BillingConfig = BillingConfig.Builder().build()

    @Volatile
    private var ownedPurchases: List<Purchase> = emptyList()

    fun setConfig(config: BillingConfig) {
        this.config = config
    }

    fun config(): BillingConfig = config

    fun storePurchases(purchases: List<Purchase>) {
        ownedPurchases = purchases
    }

    fun ownedPurchases(): List<Purchase> = ownedPurchases

    fun productDetailsMap(): Map<String, ProductDetails> = ProductDetailsCache.get(ProductConfig.cacheKey)
}
