package callbacks

/** Both billing listeners in one, as Billing.init takes it. */
interface BillingListener : Config, BillingDataResponseListener
