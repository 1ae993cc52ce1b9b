/*
 * Base for responses: subclasses define error state and test JSON; Gson serialises by default.
 */
package com.cysabex.nethunter.response;

import com.google.gson.Gson;

public abstract class ResponseModel {
    public abstract boolean isError();
    public abstract String buildTestJson();

    public String buildJson() {
        return new Gson().toJson(this);
    }
}
