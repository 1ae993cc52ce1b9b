/*
 * Mutable pair of an okhttp Request and the unhashed verification string it was signed from.
 * ParamsBuilder.build fills it in for LogDispatcher.
 */
package com.cysabex.nethunter.tool;

import okhttp3.Request;

public final class RequestInfo {
    private String originalStr;
    private Request request;

    public final String getOriginalStr() {
        return this.originalStr;
    }

    public final void setOriginalStr(String originalStr) {
        this.originalStr = originalStr;
    }

    public final Request getRequest() {
        return this.request;
    }

    public final void setRequest(Request request) {
        this.request = request;
    }

}
