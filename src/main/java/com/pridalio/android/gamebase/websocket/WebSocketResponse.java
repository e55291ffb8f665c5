package com.pridalio.android.gamebase.websocket;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A reply from the Gamebase server:
 * {"transactionId", "isSuccessful", "resultCode", "resultMessage", "traceError": {...}, "body": {...}, "transfer": {...}}.
 */
public class WebSocketResponse {
    private final JSONObject json;

    /**
     * Throws JSONException when the text is not a JSON object. The getters below never throw.
     */
    public WebSocketResponse(String text) throws JSONException {
        this.json = new JSONObject(text);
    }

    public String getTransactionId() {
        // An absent field reads as "", so a missing id looks the same as an empty one.
        return json.optString("transactionId");
    }

    public boolean isSuccess() {
        // An absent field reads as false.
        return json.optBoolean("isSuccessful");
    }

    public int getResultCode() {
        // An absent or non-numeric field reads as 0.
        return json.optInt("resultCode");
    }

    public String getResultMessage() {
        return json.optString("resultMessage");
    }

    /** The body (e.g. the AuthToken) as JSON text, or null. */
    public String getResponseData() {
        Object body = json.opt("body");
        // An explicit JSON null in "body" is JSONObject.NULL, not null, so it yields the text
        // "null".
        return body == null ? null : body.toString();
    }

    public Object getTransfer() {
        return json.opt("transfer");
    }

    /** Where the server failed; empty when it did not. Whole numbers are Integers. */
    public Map<String, Object> getTraceError() {
        Map<String, Object> trace = new HashMap<>();
        JSONObject traceError = json.optJSONObject("traceError");
        if (traceError != null) {
            for (Iterator<String> keys = traceError.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = traceError.opt(key);
                // intValue truncates: 1.9 becomes 1, and longs beyond the int range wrap.
                trace.put(key, value instanceof Number ? (Object) ((Number) value).intValue() : value);
            }
        }
        return trace;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
