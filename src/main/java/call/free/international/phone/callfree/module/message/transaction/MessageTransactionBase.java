/*
 * An empty abstract class with no fields or methods of its own.
 */
package call.free.international.phone.callfree.module.message.transaction;

public abstract class MessageTransactionBase {
}
