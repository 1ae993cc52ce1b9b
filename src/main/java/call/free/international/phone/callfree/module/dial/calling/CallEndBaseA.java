/*
 * Declares an empty abstract base class with no fields or methods.
 */
package call.free.international.phone.callfree.module.dial.calling;

public abstract class CallEndBaseA {
}
