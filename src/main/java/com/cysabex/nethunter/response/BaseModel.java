/*
 * Response model with result and message strings. It never reports an error, serialises itself
 * with Gson, and returns a fixed placeholder as its test JSON.
 */
package com.cysabex.nethunter.response;

import com.google.gson.Gson;

public class BaseModel extends ResponseModel {

    protected String result;
    protected String message;

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }
    @Override
    public boolean isError(){
        return false;
    }

    @Override
    public String buildJson() {
        return new Gson().toJson(this);
    }
    @Override
    public String buildTestJson() {
        return "Never defined";
    }
}
