/*
 * Wraps a server reply parsed from JSON text, exposing the header's success flag, result code and
 * message, and turning body.data.resultList into one LogResult per array element. The header
 * object is parsed on first use and cached, so later header reads reuse it, while the result list
 * is rebuilt on every call. A missing key or a type mismatch surfaces as JSONException, which the
 * transfer thread reports as a response error.
 */
package com.pridalio.android.iap.log.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogResponse {

    private static final String KEY_HEADER = "header";
    private static final String KEY_IS_SUCCESSFUL = "isSuccessful";
    private static final String KEY_RESULT_CODE = "resultCode";
    private static final String KEY_RESULT_MESSAGE = "resultMessage";
    private static final String KEY_BODY = "body";
    private static final String KEY_DATA = "data";
    private static final String KEY_RESULT_LIST = "resultList";

    private final JSONObject json;
    private Header header;

    /**
     * Malformed text fails here with JSONException, before any getter runs.
     */
    public LogResponse(@NonNull String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public boolean isSuccessful() throws JSONException {
        return getHeader().isSuccessful();
    }

    public int getResultCode() throws JSONException {
        return getHeader().getResultCode();
    }

    @Nullable
    public String getResultMessage() throws JSONException {
        return getHeader().getResultMessage();
    }

    /**
     * Creates the Header once; a reply without a header object throws on the first header getter.
     */
    @NonNull
    private Header getHeader() throws JSONException {
        if (header == null) {
            header = new Header(json.getJSONObject(KEY_HEADER));
        }
        return header;
    }

    @Nullable
    public List<LogResult> getResultList() throws JSONException {
        List<LogResult> sendLogResultList = null;

        JSONObject body = json.getJSONObject(KEY_BODY);
        if (body != null) {
            JSONObject data = body.getJSONObject(KEY_DATA);
            if (data != null) {
                JSONArray resultList = data.getJSONArray(KEY_RESULT_LIST);
                // An empty array yields null rather than an empty list: [] returns null, while an
                // array of two objects returns a list of two.
                if (resultList != null && resultList.length() > 0) {
                    sendLogResultList = new ArrayList<>();
                    for (int i = 0; i < resultList.length(); i++) {
                        sendLogResultList.add(new LogResult(resultList.getJSONObject(i)));
                    }
                }
            }
        }
        return sendLogResultList;
    }

    /**
     * Thin view over the header object; each getter reads its key again.
     */
    private static final class Header {

        private final JSONObject json;

        private Header(@NonNull JSONObject json) {
            this.json = json;
        }

        private boolean isSuccessful() throws JSONException {
            return json.getBoolean(KEY_IS_SUCCESSFUL);
        }

        private int getResultCode() throws JSONException {
            return json.getInt(KEY_RESULT_CODE);
        }

        @Nullable
        private String getResultMessage() throws JSONException {
            return json.getString(KEY_RESULT_MESSAGE);
        }
    }
}
