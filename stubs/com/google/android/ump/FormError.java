/*
 * Stand-in for Google's User Messaging Platform (UMP) SDK: the error that its consent calls report.
 * Only the members the app's code calls.
 */
package com.google.android.ump;

public class FormError {

    /** Error codes used by this stand-in. */
    public interface ErrorCode {
        int INTERNAL_ERROR = 1;
        int INTERNET_ERROR = 2;
        int INVALID_OPERATION = 3;
    }

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
