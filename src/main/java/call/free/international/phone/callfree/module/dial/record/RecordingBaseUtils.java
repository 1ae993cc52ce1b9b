/*
 * An empty abstract class with no members, so it holds no state and runs nothing.
 */
package call.free.international.phone.callfree.module.dial.record;

public abstract class RecordingBaseUtils {
}
