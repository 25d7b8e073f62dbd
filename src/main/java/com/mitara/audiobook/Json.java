/*
 * Wraps Gson: json(obj) turns any object into a JSON string, and from(text).to(SomeClass.class)
 * parses the text into that class.
 */
package com.mitara.audiobook;

import com.google.gson.Gson;

public class Json {
    private Gson gson = new Gson();
    private String json;

    public static String json(Object obj) {
        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    public static Json from(String json) {
        return new Json(json);
    }

    private Json(String json) {
        this.json = json;
    }

    public <T> T to(Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

}
