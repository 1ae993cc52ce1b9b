/*
 * Offers a static initialize method with an empty body, so calling it does nothing.
 */
package call.free.international.phone.callfree.module.message.transaction;

public abstract class NotificationInitializer {
    public static void initialize() {
    }
}
