/*
 * Mutable holder pairing an okhttp Response with a message string. Both fields start null and are
 * set only through the setters.
 */
package com.cysabex.nethunter.tool;

import okhttp3.Response;

public final class ResponseInfo {
    private Response response;
    private String message;

    public final Response getResponse() {
        return this.response;
    }

    public final void setResponse(Response response) {
        this.response = response;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

}
