/*
 * Defines a single send method that takes a long token, returns a boolean and may throw
 * CallLogException.
 */
package call.free.international.phone.callfree.module.message.transaction;

import app.calllog.CallLogException;

public interface SmsSender {
    boolean send(long token) throws CallLogException;
}
