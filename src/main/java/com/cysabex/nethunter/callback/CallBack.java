/*
 * Callback steps: loading notice, JSON parsing into T, result handling, errors.
 */
package com.cysabex.nethunter.callback;

interface CallBack<T> {
    void onLoading(String message);

    T fromJson(String json);

    void parseData(T response);

    void onError(int code, String message);
}
