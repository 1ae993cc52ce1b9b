/*
 * Fieldless response that never reports an error; its test JSON is null.
 */
package com.cysabex.nethunter.response;

public class EmptyModel extends ResponseModel {
    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
}
