/*
 * An empty abstract class; because it is abstract, it cannot be instantiated itself.
 */
package call.free.international.phone.callfree.module.dial.calling;

public abstract class CallingBaseUtils {
}
