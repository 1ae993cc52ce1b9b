package com.cysabex.nethunter.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * The server's {ret, msg, data} envelope, with data parsed as T.
 */
public class DataModel<T> {
    public int ret;
    public String msg;
    public T data;

    public static <T> DataModel<T> fromJson(String json, Class<T> clazz) {
        return new Gson().fromJson(json, TypeToken.getParameterized(DataModel.class, clazz).getType());
    }
}
