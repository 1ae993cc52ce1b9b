/*
 * Declares an empty abstract base type that has no members.
 */
package call.free.international.phone.callfree.module.user;

public abstract class UserModuleBase {}
