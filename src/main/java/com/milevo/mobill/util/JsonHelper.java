package com.milevo.mobill.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * JSON array helpers.
 */
public class JsonHelper {
    private JsonHelper() {
    }

    /**
     * Keeps the list's order. A null list throws NullPointerException.
     */
    public static JSONArray toJSONArray(List<JSONObject> list) {
        JSONArray array = new JSONArray();
        for (JSONObject object : list) {
            array.put(object);
        }
        return array;
    }

    /** The elements of {@code first}, then those of {@code second}, in a new array. */
    public static JSONArray concat(JSONArray first, JSONArray second) {
        JSONArray array = new JSONArray();
        for (JSONArray part : new JSONArray[] {first, second}) {
            // A null part adds nothing, so concat(null, b) holds just b's elements. Nested objects
            // are shared, not copied.
            for (int i = 0; part != null && i < part.length(); i++) {
                array.put(part.opt(i));
            }
        }
        return array;
    }
}
