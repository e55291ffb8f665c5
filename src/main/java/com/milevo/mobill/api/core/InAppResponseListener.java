/*
 * Turns each request's outcome into exactly one InAppCallback call. A success gets an InAppResult
 * with success true and the parsed data. Every failure gets a two-argument InAppResult with null
 * data, whose error code comes from InAppExceptionType.
 */
package com.milevo.mobill.api.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.net.ResponseListener;

import org.json.JSONObject;

/**
 * Reads the MOBILL server's envelope {"code", "message", "result"}: code 0 hands the result on as a
 * JsonElement; another code, an HTTP status other than 2xx, or no answer at all is a failure.
 */
class InAppResponseListener implements ResponseListener<JSONObject> {
    private final InAppCallback<JsonElement> callback;

    InAppResponseListener(InAppCallback<JsonElement> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        // A reply without a code reads as DEFAULT_FAILED_CODE rather than zero.
        int code = response.optInt(AbstractInAppRequester.RESPONSE_CODE_KEY, AbstractInAppRequester.DEFAULT_FAILED_CODE);
        String message = response.optString(AbstractInAppRequester.RESPONSE_MESSAGE);
        if (code != AbstractInAppRequester.DEFAULT_SUCCESS_CODE) {
            callback.onCallback(new InAppResult(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(),
                    message + " (" + code + ")"), null);
            return;
        }
        Object result = response.opt(AbstractInAppRequester.RESPONSE_RESULT_KEY);
        // The org.json value is re-parsed from its JSON text into Gson. An absent result becomes
        // JsonNull, so a success never hands on Java null.
        JsonElement data = result == null ? JsonNull.INSTANCE : JsonParser.parseString(result.toString());
        callback.onCallback(new InAppResult(true, code, message), data);
    }

    @Override
    public void onError(int statusCode, String message) {
        // JSONRequestRunner reports -1 when no reply came, which maps to NETWORK_TIMEOUT. Any
        // other status maps to the unknown-server error, including a 2xx whose body was not a JSON
        // object.
        InAppExceptionType type = statusCode < 0
                ? InAppExceptionType.NETWORK_TIMEOUT : InAppExceptionType.MOBILL_SERVER_UNKNOWN_ERROR;
        callback.onCallback(new InAppResult(type.getErrorCode(), type.getMessage() + " (" + statusCode + ": " + message + ")"), null);
    }
}
