/*
 * Parses a JSON response text and reads its "header" object. The header object, resultCode and
 * isSuccessful are required, so a response lacking any of them makes the constructor throw
 * JSONException; resultMessage is optional. The whole parsed object is kept for toString.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseHeader {
    private final int resultCode;
    @Nullable
    private final String resultMessage;
    private final boolean successful;
    @NonNull
    private final JSONObject json;

    ResponseHeader(@NonNull String response) throws JSONException {
        this.json = new JSONObject(response);

        JSONObject headerObj = this.json.getJSONObject("header");

        this.resultCode = headerObj.getInt("resultCode");
        // optString returns an empty string when the key is missing, rather than throwing as
        // getInt and getBoolean do.
        this.resultMessage = headerObj.optString("resultMessage");
        this.successful = headerObj.getBoolean("isSuccessful");
    }

    public int getResultCode() {
        return this.resultCode;
    }

    @Nullable
    public String getResultMessage() {
        return this.resultMessage;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public String toString() {
        try {
            return this.json.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            return this.json.toString();
        }
    }
}
