/*
 * Parses a JSON body into a DataModel of T using the given class, then routes the result. A ret
 * other than 200 reaches onError with the server's ret and msg. A 200 with non-null data reaches
 * onSuccess. A null response or null data reports code 0 with a fixed message.
 */
package com.cysabex.nethunter.callback;

import com.cysabex.nethunter.response.DataModel;

public abstract class DataCallback<T> implements CallBack<DataModel<T>> {
    private final Class<T> clazz;

    public DataCallback(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * No-op by default; subclasses override it to show progress.
     */
    @Override
    public void onLoading(String message) {
    }

    @Override
    public DataModel<T> fromJson(String json) {
        return DataModel.fromJson(json, clazz);
    }

    @Override
    public void parseData(DataModel<T> response) {
        // A null response, or null data with ret 200, reports code 0.
        if (response != null && response.ret != 200) {
            onError(response.ret, response.msg);
            return;
        }
        if (response != null && response.data != null) {
            if (response.ret != 200) {
                onError(response.ret, response.msg);
                return;
            }
            onSuccess(response.data);
        } else {
            onError(0, "parse data failed or data is null");
        }
    }

    public abstract void onSuccess(T data);

    @Override
    public abstract void onError(int code, String msg);
}
