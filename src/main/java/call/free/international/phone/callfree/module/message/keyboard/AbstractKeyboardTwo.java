/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package call.free.international.phone.callfree.module.message.keyboard;

public abstract class AbstractKeyboardTwo {}
