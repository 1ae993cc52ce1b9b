/*
 * Plain holder of a subscription phone number and its expiry string.
 */
package call.free.international.phone.callfree.module.user;

public class SubscriberItem {
    public String number = "";
    public String expired = "";
}
