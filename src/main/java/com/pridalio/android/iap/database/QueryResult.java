package com.pridalio.android.iap.database;

import android.support.annotation.Nullable;

import org.json.JSONArray;

/**
 * The outcome of one query: a row id or count, the selected rows, or an error.
 */
public class QueryResult {
    /**
     * Starts out successful. Only setError turns it false, and nothing turns it back.
     */
    private boolean successful = true;
    /**
     * 0 until setResult(long) is called.
     */
    private long result;
    @Nullable
    private JSONArray data;
    @Nullable
    private String errorMessage;

    void setResult(long result) {
        this.result = result;
    }

    /**
     * Leaves the numeric result as it was.
     */
    void setResult(@Nullable JSONArray data) {
        this.data = data;
    }

    void setError(@Nullable String errorMessage) {
        this.successful = false;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** The selected rows; null when a select found none. */
    @Nullable
    public JSONArray getData() {
        return data;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }
}
