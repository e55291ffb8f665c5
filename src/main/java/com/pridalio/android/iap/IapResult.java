/*
 * Holds an immutable pair of a numeric result code and a message, treating code 0 as success and
 * any other code as failure, and renders itself as indented JSON for logging.
 */
package com.pridalio.android.iap;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class IapResult {
    public static final int SUCCESS_CODE = 0;

    private final int code;
    private final String message;

    public IapResult(int code, @NonNull String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * Builds a two-space-indented JSON object, for example code 0 with message "OK" gives {"code":
     * 0, "message": "OK"}; if building the JSON throws, it falls back to Object's default string.
     */
    @Override
    public String toString() {
        String string;
        try {
            JSONObject jsonObject = new JSONObject()
                    .putOpt("code", code)
                    .putOpt("message", message);

            string = jsonObject.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            string = super.toString();
        }

        return string;
    }
}
