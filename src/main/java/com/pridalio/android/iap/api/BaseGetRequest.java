/*
 * Base for GET requests: it fixes the method, sets 5000 ms connect and read timeouts, and sends no
 * headers or body, so a subclass only supplies getUrl. toString renders the URL as indented JSON
 * for the debug log and falls back to Object.toString if building the JSON fails.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.pridalio.android.iap.http.HttpRequest;

abstract class BaseGetRequest implements HttpRequest {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static final int READ_TIMEOUT_MS = 5000;

    @Override
    @NonNull
    public String getMethod() {
        return "GET";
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
        return null;
    }

    @Override
    @Nullable
    public String getBody() {
        return null;
    }

    @Override
    public String toString() {
        try {
            // putOpt leaves out the "url" key when getUrl returns null.
            return new JSONObject().putOpt("url", getUrl())
                    .toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toString();
    }
}
