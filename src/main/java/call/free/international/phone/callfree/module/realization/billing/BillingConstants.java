/*
 * Declares an empty abstract class with no fields or methods for the billing package.
 */
package call.free.international.phone.callfree.module.realization.billing;

public abstract class BillingConstants {
}
