package util

import com.android.billingclient.api.ProductDetails
import java.util.concurrent.ConcurrentHashMap

/**
 * Product details by product id, kept under a cache key until replaced.
 */
object ProductDetailsCache {
    private val cache = ConcurrentHashMap<String, Map<String, ProductDetails>>()

    fun put(key: String, productDetails: Map<String, ProductDetails>) {
        cache[key] = productDetails
    }

    fun get(key: String): Map<String, ProductDetails> = cache[key] ?: emptyMap()
}
