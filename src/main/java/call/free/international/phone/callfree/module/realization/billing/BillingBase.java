/*
 * Empty abstract base type with no members and no behaviour of its own.
 */
package call.free.international.phone.callfree.module.realization.billing;

public abstract class BillingBase {
}
