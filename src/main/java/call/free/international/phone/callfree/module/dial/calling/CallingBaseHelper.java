/*
 * Declares an empty abstract class, with no fields or methods to inherit.
 */
package call.free.international.phone.callfree.module.dial.calling;

public abstract class CallingBaseHelper {
}
