/*
 * Parses JSON into an object of the given class through one shared Gson instance.
 */
package com.valnotor.machat.server.utils.json;

import com.google.gson.Gson;

/**
 * JSON 与对象的转换
 */
public class JsonMananger {
    private static final Gson GSON = new Gson();

    public static <T> T jsonToBean(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
