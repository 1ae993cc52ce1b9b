package com.evroria.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.evroria.billing.listeners.ListenerHolder
import config.ProductConfig
import config.PurchaseFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.Logger
import util.ProductDetailsCache
import util.ProductDetailsResults

/**
 * Central class for handling billing-related operations.
 */
object BillingManager : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Work launched here runs on the IO dispatcher and is not tied to any caller's lifecycle.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Provides access to the BillingClient instance.
     * Throws an exception if the instance is not initialized.
     */
    lateinit var billingClient: BillingClient
        private set

    /**
     * Indicates whether the BillingClient is currently connected.
     *
     * @return `true` if the BillingClient is initialized and ready; `false` otherwise.
     */
    val isConnected: Boolean
        get() = this::billingClient.isInitialized && billingClient.isReady

    override fun onBillingServiceDisconnected() {
    }

    /**
     * Terminates the connection with the BillingClient.
     *
     * This function checks if the BillingClient is ready, then close the connection
     * */
    fun disconnect() {
        // Requires connect() to have run first; otherwise the lateinit access throws. Nothing
        // happens if the client is not ready.
        if (billingClient.isReady) {
            Logger.d("BillingClient can only be used once -- closing connection")
            billingClient.endConnection()
        }
    }

    /**
     * Establishes a connection with the BillingClient if not already connected.
     *
     * This function initializes the BillingClient, enables pending purchases,
     * sets the listener, and starts the connection process.
     */
    fun connect() {
        // A client that exists but is not ready is discarded and rebuilt, since a client is used
        // for one connection only.
        if (!isConnected) {
            billingClient = BillingClient.newBuilder(Billing.app)
                .enablePendingPurchases()
                .setListener(this)
                .build()

            Logger.d("BillingClient: Start connection...")
            billingClient.startConnection(this)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage

        Logger.d("onBillingSetupFinished: $responseCode $debugMessage")
        // Product details and purchases are fetched in parallel after every setup callback,
        // whatever the response code.
        scope.launch {
            launch { fetchAllProductDetails() }
            launch { queryAllPurchases() }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        // Listeners are notified before the code is logged. Response codes not listed below are
        // only logged, and purchases here are passed on but not acknowledged or consumed.
        ListenerHolder.notifyPurchasesUpdated(billingResult, list)
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Logger.d("onPurchasesUpdated:$responseCode:$debugMessage")
        when (responseCode) {
            BillingResponseCode.OK -> {
                if (list == null) {
                    Logger.w("onPurchasesUpdated: null purchase list")
                }
            }

            BillingResponseCode.USER_CANCELED -> {
                Logger.i("onPurchasesUpdated: User canceled the purchase")
            }

            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Logger.i("onPurchasesUpdated: The user already owns this item")
            }

            BillingResponseCode.DEVELOPER_ERROR -> {
                Logger.w(
                    "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The product ID must match and the APK you are using must be signed with release keys."
                )
            }
        }
    }

    /**
     * Fetches product details for all product types (subscriptions and one-time purchases).
     *
     * @return A [ProductDetailsResult] containing the billing result and a list of product details.
     */
    suspend fun fetchAllProductDetails(): ProductDetailsResult = withContext(Dispatchers.IO) {
        Logger.d("Querying product details...")
        val subsProductDetailsResultDeferred = async {
            // An empty ID list for a type skips the Play query and yields an empty result for that
            // type, so a config with only in-app products still merges cleanly.
            if (ProductConfig.productIds.subs.isEmpty()) {
                ProductDetailsResults.empty(BillingClient.ProductType.SUBS)
            } else {
                queryProductDetailsByType(BillingClient.ProductType.SUBS)
            }
        }
        val inAppProductDetailsResultDeferred = async {
            if (ProductConfig.productIds.inApp.isEmpty()) {
                ProductDetailsResults.empty(BillingClient.ProductType.INAPP)
            } else {
                queryProductDetailsByType(BillingClient.ProductType.INAPP)
            }
        }

        // Both type queries run concurrently, and the merge waits for both. Subscription details
        // come first in the combined list.
        val subsResult = subsProductDetailsResultDeferred.await()
        val inAppResult = inAppProductDetailsResultDeferred.await()

        val billingResult: BillingResult = mergeResults(
            subsResult.billingResult,
            inAppResult.billingResult
        )
        // A null details list from either query counts as empty, so the merged list is never null.
        val productDetailsList: List<ProductDetails> = (subsResult.productDetailsList
            ?: emptyList()) + (inAppResult.productDetailsList ?: emptyList())

        onProductDetailsResponse(billingResult, productDetailsList)

        return@withContext ProductDetailsResult(billingResult, productDetailsList)
    }

    /**
     * Queries the Google Play Billing system for unconsumed purchases of all product types (subscriptions and one-time purchases).
     */
    suspend fun queryAllPurchases() {
        // A client that is not ready only produces a warning; the queries still run and report
        // their own error codes.
        if (!billingClient.isReady) {
            Logger.w("QueryPurchases: BillingClient is not ready")
        }

        Logger.d("Querying purchases...")
        return withContext(Dispatchers.IO) {
            val deferredSubs = async {
                queryPurchasesByType(BillingClient.ProductType.SUBS)
            }
            val deferredInApp = async {
                queryPurchasesByType(BillingClient.ProductType.INAPP)
            }

            val subsResult = deferredSubs.await()
            val inAppResult = deferredInApp.await()

            val billingResult: BillingResult = mergeResults(
                subsResult.billingResult,
                inAppResult.billingResult
            )

            // Subscriptions come first in the combined list that is handed to listeners and the
            // acknowledge step.
            val purchaseList: List<Purchase> =
                subsResult.purchasesList + inAppResult.purchasesList

            handlePurchasesUpdate(billingResult, purchaseList)
        }
    }

    /**
     * Handles the callback from queryProductDetail.
     *
     * This function processes the response from queryProductDetail, handling both error and success cases.
     * It notifies listeners, logs the result, and caches the product details for future use.
     *
     * @param result The [BillingResult] indicating the success or failure of the operation.
     * @param productDetails A list of [ProductDetails] retrieved from the Google Play Billing system.
     */
    private suspend fun onProductDetailsResponse(
        result: BillingResult,
        productDetails: List<ProductDetails>
    ) {
        ListenerHolder.dispatchPurchasesUpdated(result, productDetails)

        val responseCode = result.responseCode
        val debugMessage = result.debugMessage
        when (responseCode) {
            BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.ERROR -> {
                Logger.w("onProductDetailsResponse: $responseCode $debugMessage")
            }

            BillingResponseCode.OK -> {
                Logger.i("onProductDetailsResponse: $responseCode $debugMessage")

                // Keyed by productId, so duplicate IDs collapse. The count compared below is
                // distinct products found against all configured IDs; for example, 3 configured
                // and 2 returned logs a warning.
                val productDetailsMap = productDetails.associateBy { it.productId }
                // The cache is written only on OK. Any other code leaves earlier cached details in
                // place.
                ProductDetailsCache.put(ProductConfig.cacheKey, productDetailsMap)
                val itemCount = productDetailsMap.size
                val expectedItemCount = ProductConfig.productIds.all.size

                if (itemCount == expectedItemCount) {
                    Logger.d("onProductDetailsResponse: Found $itemCount ProductDetails.")
                } else {
                    val nonFoundItemsError =
                        """
                        onProductDetailsResponse: Expected $expectedItemCount, Found $itemCount ProductDetails.
                        Check to see if the Products you requested are correctly published in the Google Play Console.
                    """.trimIndent()
                    Logger.w(nonFoundItemsError)
                }
            }

            else -> {
                Logger.e("onProductDetailsResponse: $responseCode $debugMessage")
            }
        }
    }

    /**
     * Queries the Google Play Billing system for unconsumed purchases of a specific product type.
     *
     * @param productType The type of product to query (SUBS for subscriptions, INAPP for one-time purchases).
     * @return A [PurchasesResult] containing the result of the purchase query.
     */
    private suspend fun queryPurchasesByType(
        @ProductType productType: String
    ): PurchasesResult {
        val params =
            QueryPurchasesParams.newBuilder().setProductType(productType)
                .build()

        val result = billingClient.queryPurchasesAsync(params)

        return result
    }

    /**
     * Queries detailed information about products from the Google Play Billing system based on the product type.
     *
     * @param productType The type of product to query (SUBS for subscriptions, INAPP for one-time purchases).
     * @return A [ProductDetailsResult] containing the result of the query, including product details and billing result.
     */
    private suspend fun queryProductDetailsByType(
        @ProductType productType: String
    ): ProductDetailsResult {
        // Only SUBS and INAPP are accepted; any other type throws before a query is built.
        val productList = when (productType) {
            BillingClient.ProductType.SUBS -> ProductConfig.productIds.subs
            BillingClient.ProductType.INAPP -> ProductConfig.productIds.inApp
            else -> throw IllegalStateException("Invalid product type")
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productList.map {
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(productType)
                            .build()
                    }
                )
                .build()

        val productDetailsResult = billingClient.queryProductDetails(queryProductDetailsParams)

        return productDetailsResult
    }

    /**
     * Handles the result of a purchase update, processes the purchases, and acknowledges any unacknowledged purchases.
     *
     * @param result The result of the billing operation.
     * @param purchases A list of purchases to be processed.
     */
    private suspend fun handlePurchasesUpdate(result: BillingResult, purchases: List<Purchase>) {
        // Listeners see the query result before any acknowledge or consume calls are made.
        ListenerHolder.dispatchQueryPurchasesResponse(result, purchases)
        acknowledgeUnacknowledged(purchases)
    }

    /**
     * Iterates through a list of purchases, acknowledges any unacknowledged purchases
     * and consumes purchased consumable items.
     *
     * @param purchases A list of purchases to be checked and acknowledged.
     */
    private suspend fun acknowledgeUnacknowledged(purchases: List<Purchase>) {
        // Consumables are kept apart from the acknowledge loop. They are consumed, not
        // acknowledged, and are not passed to storePurchases.
        val subs = PurchaseFilter.subscriptions(purchases)
        val inApp = PurchaseFilter.oneTime(purchases)
        val consumable = PurchaseFilter.consumables(purchases)

        Logger.d(
            "queryPurchases result: " +
                    "${subs.size} sub, ${inApp.size} one-time iap, ${consumable.size} consumable iap"
        )

        val allPurchases = subs + inApp
        ProductConfig.storePurchases(allPurchases)

        for (purchase in allPurchases) {
            // Only PURCHASED entries are acted on. Pending purchases are left until a later query
            // sees them completed.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    // The product type is recovered from membership in the subscription subset,
                    // because the merged list no longer carries it.
                    val type = if (subs.contains(purchase)) BillingClient.ProductType.SUBS
                    else BillingClient.ProductType.INAPP

                    acknowledgePurchase(purchase, type)
                }
            }
        }

        // Handle consume iap purchase
        for (purchase in consumable) {
            // Consumption also requires PURCHASED, so a pending consumable is not consumed yet.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                consumePurchase(purchase)
            }
        }
    }

    /**
     * Acknowledges a purchase using the Google Play Billing system.
     *
     * @param purchase The [Purchase] object to be acknowledged.
     * @param type The type of product being acknowledged (SUBS for subscriptions, INAPP for one-time purchases).
     */
    private suspend fun acknowledgePurchase(
        purchase: Purchase,
        @ProductType type: String
    ) {
        val acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)

        val billingResult = withContext(Dispatchers.IO) {
            billingClient.acknowledgePurchase(acknowledgePurchaseParamsBuilder.build())
        }

        // Listeners get the purchase whether the acknowledgement succeeded or failed; they must
        // check the result code.
        ListenerHolder.handlePurchase(
            purchase,
            isSubscription = isSubscription(type),
            isConsumable = false,
            billingResult
        )

        val iapType = if (isSubscription(type)) "acknowledge sub" else "acknowledge one-time iap"
        Logger.d("$iapType: ${billingResult.responseCode} ${billingResult.debugMessage}")
    }

    /**
     * Consumes a purchase using the Google Play Billing system.
     *
     * @param purchase The [Purchase] object to be consumed.
     */
    private suspend fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)

        val consumePurchaseResult = withContext(Dispatchers.IO) {
            billingClient.consumePurchase(consumeParams.build())
        }

        // isSubscription is fixed to false because only one-time consumables reach this method.
        ListenerHolder.handlePurchase(
            purchase,
            isSubscription = false,
            isConsumable = true,
            consumePurchaseResult.billingResult
        )

        val billingResult = consumePurchaseResult.billingResult

        Logger.d("consume purchase: ${billingResult.responseCode} ${billingResult.debugMessage}")
    }

    /**
     * Merges two [BillingResult] objects into a single result.
     *
     * @param result First [BillingResult] instance.
     * @param other Second [BillingResult] instance.
     * @return A combined [BillingResult].
     */
    private fun mergeResults(
        result: BillingResult,
        other: BillingResult
    ): BillingResult {
        // Same code on both sides keeps that code. Two different non-OK codes collapse to ERROR.
        // If exactly one side is OK, the merged result is OK, so OK plus SERVICE_UNAVAILABLE
        // reports OK and a partial failure only shows in the message.
        var mergeCode: Int = if (result.responseCode == other.responseCode) {
            result.responseCode
        } else if (result.responseCode != BillingClient.BillingResponseCode.OK &&
            other.responseCode != BillingClient.BillingResponseCode.OK) {
            BillingClient.BillingResponseCode.ERROR
        } else {
            BillingClient.BillingResponseCode.OK
        }

        // Callers pass the subscription result first, so the label order "sub" then "iap" depends
        // on argument order. Identical messages, including two empty ones, are kept as one.
        val mergeMessage = if (result.debugMessage == other.debugMessage) {
            result.debugMessage
        } else {
            "sub:${result.debugMessage} iap:${other.debugMessage}"
        }

        return BillingResult.newBuilder()
            .setResponseCode(mergeCode)
            .setDebugMessage(mergeMessage)
            .build()
    }
}
