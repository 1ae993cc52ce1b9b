/*
 * Declares an empty abstract base type with no fields or methods.
 */
package call.free.international.phone.callfree.module.credit;

public abstract class CreditBase {
}
