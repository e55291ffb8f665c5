/*
 * Base for POST requests with a JSON body. It uses the same fixed 5000 ms timeouts as the GET base
 * and adds a JSON Content-Type header, while subclasses supply getUrl and getBody.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.pridalio.android.iap.http.HttpRequest;

abstract class BasePostRequest implements HttpRequest {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static final int READ_TIMEOUT_MS = 5000;

    @Override
    @NonNull
    public String getMethod() {
        return "POST";
    }

    @Override
    public int getReadTimeout() {
        return READ_TIMEOUT_MS;
    }

    @Override
    public int getConnectTimeout() {
        return CONNECT_TIMEOUT_MS;
    }

    @Override
    @Nullable
    public Map<String, String> getHeaders() {
        // A new map is built on every call, so a caller may change it without affecting later
        // requests.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public String toString() {
        try {
            // The body is parsed back into a JSONObject only to pretty-print it; a body that is
            // not valid JSON object text makes this fall back to Object.toString.
            return new JSONObject().putOpt("url", getUrl())
                    .putOpt("body", new JSONObject(getBody()))
                    .toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toString();
    }
}
