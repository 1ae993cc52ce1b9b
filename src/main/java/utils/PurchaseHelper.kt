package utils

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import products.ProductRegistry

/**
 * Lookups over the owned purchases and the product details held in ProductRegistry.
 */
object PurchaseHelper {

    /** The first offer token of a subscription; null for an in-app product or unknown details. */
    fun offerTokenOf(productId: String): String? =
        ProductRegistry.productDetailsMap()[productId]?.subscriptionOfferDetails?.firstOrNull()?.offerToken

    /** The store's formatted price: the one-time offer's, or the first subscription offer's last (base) phase. */
    fun formattedPriceOf(productId: String): String? {
        val details = ProductRegistry.productDetailsMap()[productId] ?: return null
        details.oneTimePurchaseOfferDetails?.let { return it.formattedPrice }
        return details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
    }

    /** Ids of the subscriptions that the owned purchases hold. */
    fun ownedSubscriptions(): List<String> {
        val subs = ProductRegistry.config().subscriptionIds()
        return ProductRegistry.ownedPurchases().flatMap { it.products }.filter { it in subs }.distinct()
    }

    fun isOwned(purchases: List<Purchase>, productId: String): Boolean = findPurchase(purchases, productId) != null

    fun hasPurchase(purchases: List<Purchase>, productId: String?): Boolean =
        productId != null && findPurchase(purchases, productId) != null

    fun findPurchase(purchases: List<Purchase>, productId: String): Purchase? =
        purchases.firstOrNull { productId in it.products }

    /**
     * The offer token to buy with: the requested one if the details offer it, else the first
     * offer's. Null for an in-app product, which has no subscription offers.
     */
    fun offerTokenFor(productDetails: ProductDetails, offerToken: String?): String? {
        val offers = productDetails.subscriptionOfferDetails ?: return null
        return offers.firstOrNull { it.offerToken == offerToken }?.offerToken ?: offers.firstOrNull()?.offerToken
    }
}
