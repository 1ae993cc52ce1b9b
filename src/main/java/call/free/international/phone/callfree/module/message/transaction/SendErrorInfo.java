/*
 * Pairs an error code with a message; toString gives "code:message", e.g. "26:timeout".
 */
package call.free.international.phone.callfree.module.message.transaction;

public class SendErrorInfo {
    public int errorCode;
    public String errorMessage;

    @Override
    public String toString() {
        return errorCode + ":" + errorMessage;
    }
}
