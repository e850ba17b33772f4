/*
 * Converts between JSON strings and objects with a new default Gson instance per call.
 */
package com.dg.newmeet.utils;

import com.google.gson.Gson;

public class GsonUtils {

    public static <T> T fromJson(String jsonString, Class<T> klass) {
        return new Gson().fromJson(jsonString, klass);
    }

    public static String toJson(Object src) {
        return new Gson().toJson(src);
    }
}
