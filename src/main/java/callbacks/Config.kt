/*
 * Callbacks for how confirming a purchase went. Each outcome has a success and a failure method,
 * and the failure method gets the BillingResult. The empty defaults let implementers override only
 * what they need.
 */
package callbacks

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Purchase-confirm listener: told how acknowledging or consuming each purchase went.
 */
interface Config {
    fun onSubscriptionSucceeded(purchase: Purchase) {}

    fun onSubscriptionFailed(purchase: Purchase, result: BillingResult) {}

    fun onAcknowledgeSucceeded(purchase: Purchase) {}

    fun onAcknowledgeFailed(purchase: Purchase, result: BillingResult) {}

    fun onConsumeSucceeded(purchase: Purchase) {}

    fun onConsumeFailed(purchase: Purchase, result: BillingResult) {}
}
