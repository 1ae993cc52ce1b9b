/*
 * Empty class with no members; an instance conveys meaning only through its type.
 */
package call.free.international.phone.callfree.module.event;

public class OnReturnAppEvent {
}
