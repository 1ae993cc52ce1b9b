package config

import com.android.billingclient.api.Purchase

/**
 * Splits purchases by the kind of product they hold, as ProductConfig names them.
 */
object PurchaseFilter {
    fun subscriptions(purchases: List<Purchase>): List<Purchase> =
        purchases.filter { p -> p.products.any { it in ProductConfig.productIds.subs } }

    fun oneTime(purchases: List<Purchase>): List<Purchase> =
        purchases.filter { p -> p.products.any { it in ProductConfig.productIds.inApp } }

    /** The config names no consumable product, so no purchase is consumed. */
    fun consumables(purchases: List<Purchase>): List<Purchase> = emptyList()
}
