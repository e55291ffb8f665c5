/*
 * Reads one record's outcome (success flag, result code and message) straight from its JSON object
 * on each call; the constructor reads nothing, so a missing key throws JSONException only when its
 * getter runs.
 */
package com.pridalio.android.iap.log.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class LogResult {

    private static final String KEY_IS_SUCCESSFUL = "isSuccessful";
    private static final String KEY_RESULT_CODE = "resultCode";
    private static final String KEY_RESULT_MESSAGE = "resultMessage";

    private final JSONObject json;

    LogResult(@NonNull JSONObject json) {
        this.json = json;
    }

    public boolean isSuccessful() throws JSONException {
        return json.getBoolean(KEY_IS_SUCCESSFUL);
    }

    public int getResultCode() throws JSONException {
        return json.getInt(KEY_RESULT_CODE);
    }

    @Nullable
    public String getResultMessage() throws JSONException {
        return json.getString(KEY_RESULT_MESSAGE);
    }
}
