package com.milevo.common;

/**
 * The answer of a MOBILL call: its result and the data it gives (a JSONObject, a JSONArray or null).
 */
public interface INECallback {
    /**
     * callbackData's type depends on the call; check result before casting it.
     */
    void onCallback(INEResult result, Object callbackData);
}
