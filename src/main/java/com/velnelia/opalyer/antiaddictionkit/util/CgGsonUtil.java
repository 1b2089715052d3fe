/*
 * Wraps one shared Gson instance for JSON conversion. One fromJson overload takes a Class and the
 * other a reflective Type, such as one from a TypeToken, which generic targets need.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class CgGsonUtil {
    private static final Gson gson = new Gson();

    /** Null for null or empty input. */
    public static <T> T fromJson(String json, Class<T> c) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, c);
    }

    /** Null for null or empty input. */
    public static <T> T fromJson(String json, Type type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    public static String toJson(Object o) {
        return gson.toJson(o);
    }
}
