/*
 * Holds the outcome of one MOBILL step and never changes after construction.
 */
package com.milevo.mobill.api.core;

import com.milevo.common.INEResult;

/**
 * The result of a MOBILL step; the two-argument form is a failure.
 */
public class InAppResult implements INEResult {
    private final boolean success;
    private final int code;
    private final String message;

    public InAppResult(int code, String message) {
        this(false, code, message);
    }

    /**
     * The flag is stored as given and is never checked against the code.
     */
    public InAppResult(boolean success, int code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public int getResultCode() {
        return code;
    }

    @Override
    public String getResultString() {
        return message;
    }

    @Override
    public String toString() {
        // Gives every field, for example "InAppResult{success=false, code=12, message=x}".
        return "InAppResult{success=" + success + ", code=" + code + ", message=" + message + "}";
    }
}
