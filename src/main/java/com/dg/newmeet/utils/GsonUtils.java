package com.dg.newmeet.utils;

import com.google.gson.Gson;

public class GsonUtils {

    /**
     * Creates a new Gson per call; a null JSON string yields null.
     */
    public static <T> T fromJson2(String jsonString, Class<T> klass) {
        return new Gson().fromJson(jsonString, klass);
    }

    public static String toJson2(Object obj) {
        return new Gson().toJson(obj);
    }
}
