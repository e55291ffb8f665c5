/*
 * Converts between org.json values and plain Java maps and lists in both directions. A wrapper
 * holds either a JSONObject or a JSONArray. The Map and Collection constructors build that value
 * by turning nested Maps into JSONObjects and Lists into JSONArrays, recursively. toMap and toList
 * walk it back, turning nested objects into maps, arrays into lists and JSONObject.NULL into null.
 * The accessors cast the held value, so calling the object-side methods on a wrapped array, or the
 * reverse, throws ClassCastException.
 */
package com.pridalio.android.iap.util;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapper {

    /**
     * Either a JSONObject or a JSONArray, fixed at construction; the no-argument constructor
     * starts with an empty object.
     */
    private final Object value;

    public JsonWrapper() {
        value = new JSONObject();
    }

    public JsonWrapper(@NonNull final JSONObject jsonObject) {
        value = jsonObject;
    }

    public JsonWrapper(@NonNull final JSONArray jsonArray) {
        value = jsonArray;
    }

    public JsonWrapper(@NonNull final Map<? extends String, ?> map) throws JSONException {
        this(toJsonObject(map));
    }

    public JsonWrapper(@NonNull final Collection<?> collection) throws JSONException {
        this(toJsonArray(collection));
    }

    /**
     * Parses the text as a JSON object only; text whose top level is an array makes the JSONObject
     * constructor throw JSONException.
     */
    public JsonWrapper(@NonNull final String json) throws JSONException {
        value = new JSONObject(json);
    }

    public JSONObject getJsonObject() {
        return (JSONObject) value;
    }

    public JSONArray getJsonArray() {
        return (JSONArray) value;
    }

    private static JSONObject toJsonObject(@NonNull final Map<? extends String, ?> map) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        for (String key : map.keySet()) {
            final Object value = map.get(key);
            jsonObject.put(key, toJsonValue(value));
        }
        return jsonObject;
    }

    private static JSONArray toJsonArray(@NonNull final Collection<?> collection) throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        for (Object item : collection) {
            jsonArray.put(toJsonValue(item));
        }
        return jsonArray;
    }

    @SuppressWarnings("unchecked")
    private static Object toJsonValue(Object value) throws JSONException {
        // Only Map and List are converted; other nested Collections, such as a Set, and all other
        // values are handed to put as they are.
        if (value instanceof Map) {
            value = JsonWrapper.toJsonObject((Map) value);
        } else if (value instanceof List<?>) {
            value = JsonWrapper.toJsonArray((List<?>) value);
        }
        return value;
    }

    public Map<String, Object> toMap() throws JSONException {
        return toMap((JSONObject) value);
    }

    public List<Object> toList() throws JSONException {
        return toList((JSONArray) value);
    }

    private static Map<String, Object> toMap(@NonNull final JSONObject jsonObject) throws JSONException {
        final Map<String, Object> map = new HashMap<>();
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = jsonObject.get(key);

            map.put(key, fromJsonValue(value));
        }
        return map;
    }

    private static List<Object> toList(@NonNull final JSONArray jsonArray) throws JSONException {
        final List<Object> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            final Object value = jsonArray.get(i);
            list.add(fromJsonValue(value));
        }

        return list;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        // JSONObject.NULL is checked first so that JSON null becomes Java null in the resulting
        // maps and lists.
        if (value == JSONObject.NULL) {
            value = null;
        } else if (value instanceof JSONObject) {
            value = JsonWrapper.toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            value = JsonWrapper.toList((JSONArray) value);
        }
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
