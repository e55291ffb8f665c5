/*
 * Wraps a server reply body. The constructor parses the JSON once, reads the integer "code" and
 * the optional "message", and keeps both the parsed object and the original text. Subclasses read
 * their payload through getJson, and HttpIapClient checks isError before using it.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

class ApiResponse {

    @NonNull
    private final JSONObject json;

    @NonNull
    private final String rawJson;

    private final int code;

    @Nullable
    private final String message;

    /**
     * Throws JSONException when the text is not a JSON object or when "code" is absent or not
     * numeric. optString yields an empty string, not null, for a missing message.
     */
    ApiResponse(@NonNull String json) throws JSONException {
        this.json = new JSONObject(json);
        code = this.json.getInt("code");
        message = this.json.optString("message");
        rawJson = json;
    }

    int getCode() {
        return code;
    }

    @Nullable
    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return getCode() == ResultStatus.SUCCESS_CODE;
    }

    boolean isError() {
        return !isSuccess();
    }

    @NonNull
    String getRawJson() {
        return rawJson;
    }

    @NonNull
    JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        try {
            return json.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toString();
    }
}
