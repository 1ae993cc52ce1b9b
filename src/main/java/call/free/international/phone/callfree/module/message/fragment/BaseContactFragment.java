/*
 * Abstract type with no members and no behaviour.
 */
package call.free.international.phone.callfree.module.message.fragment;

public abstract class BaseContactFragment {
}
