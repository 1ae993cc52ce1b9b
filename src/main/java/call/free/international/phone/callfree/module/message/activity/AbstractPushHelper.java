/*
 * Declares an empty abstract base type with no members or behavior.
 */
package call.free.international.phone.callfree.module.message.activity;

public abstract class AbstractPushHelper {
}
