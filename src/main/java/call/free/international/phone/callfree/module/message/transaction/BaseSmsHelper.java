/*
 * Declares an abstract class with an empty body and no members.
 */
package call.free.international.phone.callfree.module.message.transaction;

public abstract class BaseSmsHelper {
}
