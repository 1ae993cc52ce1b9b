/*
 * Coordinates Google Play Billing for the app: init stores the application and product config and
 * registers listeners, enterMainActivity keeps BillingManager connected for a main activity's
 * lifetime, and each app resume re-queries purchases while connected. draftBillingFlow decides
 * from the owned subscriptions whether to report ownership, buy something new or replace one
 * subscription with another. startPurchaseFlow and createBillingFlow build BillingFlowParams and
 * hand them to a BillingFlowCallback instead of launching them, so the caller passes them to
 * launchBillingFlow. Missing product details are fetched on the IO scope and the flow resumes on
 * the main thread, tracked through the shared refreshJob.
 */
package com.evroria.billing

import android.app.Activity
import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import callbacks.BillingDataResponseListener
import callbacks.BillingListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.evroria.billing.listeners.ListenerHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import billing.BillingConfig
import products.ProductRegistry
import utils.PurchaseHelper
import utils.logDebug
import utils.logInfo
import utils.logWarn

/**
 *
 * This object centralizes billing interactions. It handles connecting the `BillingManager`,
 * exposing product and subscription data, and initiating both one-time and subscription purchases
 **/

object Billing {
    /**
     * The scope is not tied to any lifecycle, so coroutines run until they finish or are
     * cancelled; only refreshJob is ever cancelled explicitly.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var initialized = false
    lateinit var app: Application


    /**
     * Holds the latest product-details refresh; each refresh overwrites it, so the destroy
     * observers can cancel only the most recent one.
     */
    private var refreshJob: Job? = null

    val isInitialized: Boolean
        get() = initialized

    @JvmOverloads
    fun init(app: Application, products: BillingConfig, listener: BillingListener? = null) {
        this.app = app
        ProductRegistry.setConfig(products)
        if (listener != null) {
            ListenerHolder.addPurchaseConfirmListener(listener, null)
            ListenerHolder.addBillingDataResponseListener(listener, null)
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                // Purchases are re-queried only while connected, on each app resume. Before
                // enterMainActivity connects, resumes do nothing.
                if (BillingManager.isConnected)
                    scope.launch {
                        logInfo("Query purchases on application resume")
                        BillingManager.queryAllPurchases()
                    }
            }
        })
    }

    /**
     * Read fresh from ProductRegistry on every ownership check, so each check sees the purchases
     * as they are at that moment.
     */
    private fun getOwnedPurchases(): List<Purchase> {
        return ProductRegistry.ownedPurchases()
    }

    fun getBillingClient(): BillingClient {
        return BillingManager.billingClient
    }

    /**
     * A client that is not ready is only logged, not rejected; the call still goes through and the
     * caller must check the returned response code.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!BillingManager.billingClient.isReady)
            logWarn("launchBillingFlow: BillingClient is not ready")

        val billingResult = BillingManager.billingClient.launchBillingFlow(activity, params)
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        logInfo("launchBillingFlow: BillingResponse $responseCode $debugMessage")

        return billingResult
    }

    /**
     * Connecting and disconnecting are paired with this activity, so the resume re-query in init
     * does nothing until this has been called.
     */
    fun enterMainActivity(mainActivity: AppCompatActivity) {
        BillingManager.connect()
        mainActivity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                BillingManager.disconnect()
            }
        })
    }

    fun getOfferToken(product: String): String? {
        return PurchaseHelper.offerTokenOf(product)
    }

    fun getFormattedPrice(product: String): String? {
        return PurchaseHelper.formattedPriceOf(product)
    }

    fun addBillingDataListener(billingDataResponseListener: BillingDataResponseListener, lifecycleOwner: LifecycleOwner) {
        ListenerHolder.addBillingDataResponseListener(billingDataResponseListener, lifecycleOwner)
    }

    @JvmOverloads
    fun draftBillingFlow(
        product: String,
        lifecycleOwner: LifecycleOwner,
        billingFlowDraftCallback: BillingFlowCallback,
        offerToken: String? = null
    ) {
        // A non-subscription given an offer token fails fast with IllegalStateException before any
        // observer or callback runs.
        val productIsSubs = product in ProductRegistry.config().subscriptionIds()
        if (!productIsSubs && offerToken != null) {
            throw IllegalStateException("Only sub products need a offer token")
        }

        // Every call adds another observer to the owner; when the owner is destroyed, a refresh
        // still running is cancelled so its callback does not fire on a dead screen.
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                refreshJob?.let {
                    if (it.isActive) {
                        it.cancel()
                        logInfo("Product details refresh job canceled")
                    }
                }
            }
        })
        // 优先获取现有的用户订阅
        val ownedSub = PurchaseHelper.ownedSubscriptions()

        // Example: buying premium_yearly while owning only premium_monthly takes the replacement
        // path with premium_monthly as the old product. Owning premium_yearly itself reports
        // ownership instead. Owning two subscriptions only reports them, and no flow starts.
        if (productIsSubs && ownedSub.isNotEmpty()) {
            if (ownedSub.size == 1) {
                if (ownedSub.contains(product)) {
                    billingFlowDraftCallback.onOwnedSubscriptions(ownedSub)
                    billingFlowDraftCallback.onProductOwned(ownedSub.first())
                } else
                    startPurchaseFlow(product, offerToken, ownedSub.first(), billingFlowDraftCallback)
            } else {  //（一个用户多个订阅）
                billingFlowDraftCallback.onOwnedSubscriptions(ownedSub)
            }
        } else {
            // 处理新购或一次性商品
            startPurchaseFlow(product, offerToken, null, billingFlowDraftCallback)
        }
    }

    /**
     * 核心购买流程（支持旧订阅替换）
     * @param productId 目标商品ID
     * @param offerToken 目标订阅token（仅订阅需要）
     * @param oldProductId 原订阅product（新购时为null）
     */
    private fun startPurchaseFlow(
        productId: String,
        offerToken: String?,
        oldProductId: String?,
        callback: BillingFlowCallback,
    ) {
        // 场景0: 验证目标product是否正确(一次性商品)
        if (PurchaseHelper.isOwned(getOwnedPurchases(), productId)) {
            // An owned product ends the flow here with onProductOwned, so no params are built.
            logWarn("You cannot buy a one-time product that is already owned:${productId}. Please check if it's owned before purchasing")
            callback.onProductOwned(productId)
            return
        }

        // 验证旧订阅有效性（必须存在有效权益）
        val validOldProductId = when {
            // The old product is kept only when the target is a subscription and a purchase of the
            // old product is owned; a null oldProductId stays null on either branch.
            productId !in ProductRegistry.config().subscriptionIds() || !PurchaseHelper.hasPurchase(getOwnedPurchases(), oldProductId) -> null
            else -> oldProductId
        }

        // 打印流程状态
        when (oldProductId) {
            // This log reflects the requested oldProductId, not the validated one, so it may
            // mention a replacement that the params will not carry.
            null       -> logDebug("Regular purchase.")  // 新购流程
            productId  -> logDebug("Re-subscribe.")      // 重新订阅流程
            else       -> logDebug("Subscription changing from $oldProductId to $productId")  // 替换订阅流程
        }

        // Details come from the cached map; only a cache miss triggers a network refresh.
        val productDetails = ProductRegistry.productDetailsMap()

        // 检查产品详情
        val details = productDetails[productId]
        if (details == null) {
            refreshProductDetails(productId, offerToken, validOldProductId, callback)
            return
        }

        createBillingFlow(productId, offerToken, validOldProductId, details, callback)
    }

    /**
     * Brackets the fetch with setRefreshing(true) and then setRefreshing(false), so the caller can
     * show progress until the fetch ends with either outcome.
     */
    private fun refreshProductDetails(
        productId: String,
        offerToken: String?,
        oldProductId: String?,
        callback: BillingFlowCallback,
    ) {
        logWarn("ProductDetails not found.Try refreshing...")
        callback.setRefreshing(true)  // 通知调用者刷新中
        refreshJob = scope.launch {
            val (billingResult, productDetailsList) = BillingManager.fetchAllProductDetails()
            // A null list leaves the map null, which falls through to the unavailable branch.
            val productDetailsMap = productDetailsList?.associateBy { it.productId }
            val productDetails = productDetailsMap?.get(productId)
            // Callbacks are delivered on the main thread, so implementations may touch UI
            // directly.
            withContext(Dispatchers.Main) {
                callback.setRefreshing(false)  // 通知刷新结束
                // The flow continues only when the fetch returned OK and the list contains this
                // product; otherwise the caller gets onProductUnavailable.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetails != null) {
                    logInfo("ProductDetails refreshed and found, continue buying.")
                    createBillingFlow(productId, offerToken, oldProductId, productDetails, callback)
                } else {
                    // 刷新失败或刷新后仍然找不到产品
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                        logWarn("ProductDetails refreshed, but still not found")
                    else
                        logWarn("ProductDetails refresh failed.code:${billingResult.responseCode}, message:${billingResult.debugMessage}")
                    callback.onProductUnavailable(productId)
                }
            }
        }
    }

    private fun createBillingFlow(
        productId: String,
        offerToken: String?,
        oldProductId: String?,
        productDetails: ProductDetails,
        callback: BillingFlowCallback,
    ) {
        // The token is resolved from the details together with the requested token; a subscription
        // without one cannot be bought.
        val finalToken = PurchaseHelper.offerTokenFor(productDetails, offerToken)

        // 订阅类型必须有有效token
        if (productId in ProductRegistry.config().subscriptionIds() && finalToken == null) {
            // With no token the product is reported through onOwnedSubscriptions and no params are
            // built.
            callback.onOwnedSubscriptions(listOf(productId))
            logWarn("Offer Token unavailable for product:$productId")
            return
        }

        // One-time products get no offer token, because finalToken is null for them.
        val productDetailsParams =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails).apply {
                    // 仅订阅需要设置token
                    finalToken?.also(this::setOfferToken)
                }.build()

        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productDetailsParams))
            .apply {
                // 仅替换订阅时设置
                if (oldProductId != null && oldProductId != productId) {
                    // Update params are added only when the old product differs from the target
                    // and its purchase is still found; otherwise the params describe a plain
                    // purchase.
                    val oldPurchase = PurchaseHelper.findPurchase(getOwnedPurchases(), oldProductId)

                    oldPurchase?.let {
                        setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(it.purchaseToken).build()
                        )
                    }
                }
            }.build()
        // The params are returned rather than launched; the caller launches them with an Activity.
        callback.onBillingFlowParams(params)
    }
}
