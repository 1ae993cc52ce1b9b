/*
 * Declares an empty abstract class in the login package; it has no members.
 */
package call.free.international.phone.callfree.module.login;

public abstract class LoginContract {
}
