/*
 * Declares an abstract class with no members; nothing in it runs.
 */
package call.free.international.phone.callfree.tools;

public abstract class ReservedTools {
}
