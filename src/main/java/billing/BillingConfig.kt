package billing

/**
 * The products the billing wrapper works with: subscription ids and in-app (one-time) product ids.
 */
class BillingConfig private constructor(val subs: List<String>, val inApp: List<String>) {

    val all: List<String>
        get() = subs + inApp

    fun subscriptionIds(): List<String> = subs

    class Builder {
        private val subs = mutableListOf<String>()
        private val inApp = mutableListOf<String>()

        fun addSubscriptions(vararg productIds: String): Builder = apply { subs += productIds }

        fun addInAppProduct(vararg productIds: String): Builder = apply { inApp += productIds }

        fun build(): BillingConfig = BillingConfig(subs.toList(), inApp.toList())
    }
}
