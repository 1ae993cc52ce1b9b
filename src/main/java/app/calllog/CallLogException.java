/*
 * Checked exception carrying only a message.
 */
package app.calllog;

public class CallLogException extends Exception {

    private static final long serialVersionUID = -7323249827281485390L;

    public CallLogException(String errorMsg) {
        super(errorMsg);
    }

}
