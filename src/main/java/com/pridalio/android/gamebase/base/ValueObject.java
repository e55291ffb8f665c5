/*
 * Gives subclasses JSON conversion through one shared Gson instance: static fromJson reads a class
 * or a generic Type, and toString prints the object's JSON, subclass fields included.
 */
package com.pridalio.android.gamebase.base;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Base of the JSON value objects (gson).
 */
public class ValueObject {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static Object fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public String toJsonString() {
        return GSON.toJson(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
