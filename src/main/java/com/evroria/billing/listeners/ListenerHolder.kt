/*
 * Keeps process-wide lists of billing listeners and fans billing events out to them. A caller
 * registers a BillingDataResponseListener or a Config, optionally tied to a LifecycleOwner so that
 * the listener is dropped when that owner is destroyed. handlePurchase picks one Config callback
 * from the product kind and the response code, while product details and purchase queries go to
 * the data listeners. The suspend entry points switch to the main dispatcher before calling
 * listeners.
 */
package com.evroria.billing.listeners

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import callbacks.BillingDataResponseListener
import callbacks.Config
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ListenerHolder {

    /**
     * Both lists are created by lazy on first access and kept for the life of the object, holding
     * strong references, so removal relies on the lifecycle observers below.
     */
    private val purchaseConfirmListeners: MutableList<Config> by lazy {
        createPurchaseConfirmList()
    }
    private val billingDataResponseListeners: MutableList<BillingDataResponseListener> by lazy {
        createBillingDataResponseList()
    }

    private fun createPurchaseConfirmList(): MutableList<Config> {
        return ArrayList()
    }

    private fun createBillingDataResponseList(): MutableList<BillingDataResponseListener> {
        return ArrayList()
    }

    fun addBillingDataResponseListener(
        billingDataResponseListener: BillingDataResponseListener,
        owner: LifecycleOwner?
    ) {
        // add does not check for duplicates, so a listener registered twice is called twice per
        // event; each onDestroy observer removes one occurrence.
        billingDataResponseListeners.add(billingDataResponseListener)
        // With a null owner no observer is attached, and nothing in this object removes the
        // listener afterwards.
        owner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                billingDataResponseListeners.remove(billingDataResponseListener)
            }
        })
    }

    fun addPurchaseConfirmListener(
        purchaseConfirmListener: Config,
        owner: LifecycleOwner?
    ) {
        purchaseConfirmListeners.add(purchaseConfirmListener)
        owner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                purchaseConfirmListeners.remove(purchaseConfirmListener)
            }
        })
    }

    suspend fun handlePurchase(
        purchase: Purchase,
        isSubscription: Boolean,
        isConsumable: Boolean,
        result: BillingResult
    ) {
        // Callbacks run on the main dispatcher, and the coroutine suspends until every callback
        // has returned.
        withContext(Dispatchers.Main) {
            if (isSubscription) {
                // A subscription flagged consumable is rejected before any listener runs, and the
                // exception propagates out of withContext to the caller.
                if (isConsumable) {
                    throw IllegalStateException("Sub product mustn't be consumable")
                }
                if (result.responseCode == BillingResponseCode.OK) {
                    dispatchSubscriptionSucceeded(purchase)
                } else {
                    dispatchSubscriptionFailed(purchase, result)
                }
            } else {
                // For example, isSubscription false, isConsumable true and responseCode OK reach
                // onConsumeSucceeded; with any other code, onConsumeFailed receives the result
                // instead.
                if (isConsumable) {
                    if (result.responseCode == BillingResponseCode.OK) {
                        dispatchConsumeSucceeded(purchase)
                    } else {
                        dispatchConsumeFailed(purchase, result)
                    }
                } else {
                    if (result.responseCode == BillingResponseCode.OK) {
                        dispatchAcknowledgeSucceeded(purchase)
                    } else {
                        dispatchAcknowledgeFailed(purchase, result)
                    }
                }
            }
        }
    }
    /**
     * Unlike the suspend dispatchers, this one does not switch threads, so listeners run on
     * whatever thread calls it.
     */
    fun notifyPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        for (billingDataResponse in billingDataResponseListeners) {
            billingDataResponse.onPurchasesUpdated(billingResult, purchases)
        }
    }
    /**
     * Forwards the product details list to onBillingDataResponse of every data listener.
     */
    suspend fun dispatchPurchasesUpdated(result: BillingResult, productDetails: List<ProductDetails>) {
        withContext(Dispatchers.Main) {
            for (billingDataResponse in billingDataResponseListeners) {
                billingDataResponse.onBillingDataResponse(result, productDetails)
            }
        }
    }

    /**
     * A null purchases list is passed through unchanged for each listener to handle.
     */
    suspend fun dispatchQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>?) {
        withContext(Dispatchers.Main) {
            for (billingDataResponse in billingDataResponseListeners) {
                billingDataResponse.onQueryPurchasesResponse(result, purchases)
            }
        }
    }

    /**
     * Each private dispatcher calls the Config listeners in registration order, and is reached
     * only through handlePurchase, already on the main dispatcher.
     */
    private fun dispatchConsumeFailed(purchase: Purchase, result: BillingResult) {
        for (purchaseConfirm in purchaseConfirmListeners) {
            purchaseConfirm.onConsumeFailed(purchase, result)
        }
    }

    private fun dispatchConsumeSucceeded(purchase: Purchase) {
        for (purchaseConfirm in purchaseConfirmListeners) {
            purchaseConfirm.onConsumeSucceeded(purchase)
        }
    }

    private fun dispatchAcknowledgeFailed(purchase: Purchase, result: BillingResult) {
        for (purchaseConfirm in purchaseConfirmListeners) {
            purchaseConfirm.onAcknowledgeFailed(purchase, result)
        }
    }

    private fun dispatchAcknowledgeSucceeded(purchase: Purchase) {
        for (purchaseConfirm in purchaseConfirmListeners) {
            purchaseConfirm.onAcknowledgeSucceeded(purchase)
        }
    }

    private fun dispatchSubscriptionFailed(purchase: Purchase, result: BillingResult) {
        for (purchaseConfirm in purchaseConfirmListeners) {
            purchaseConfirm.onSubscriptionFailed(purchase, result)
        }
    }

    private fun dispatchSubscriptionSucceeded(purchase: Purchase) {
        for (purchaseConfirm in purchaseConfirmListeners) {
            purchaseConfirm.onSubscriptionSucceeded(purchase)
        }
    }

}
