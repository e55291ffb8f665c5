/*
 * Checked exception carrying a ResultStatus. Every constructor ends in the last one, which uses
 * the status message as the exception message and keeps the optional cause.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class IapException extends Exception {

    private static final long serialVersionUID = 1L;

    @NonNull
    private final ResultStatus status;

    IapException(int code, @Nullable String message) {
        this(new ResultStatus(code, message));
    }

    IapException(int code, @Nullable String message, @Nullable Throwable throwable) {
        this(new ResultStatus(code, message), throwable);
    }

    IapException(@NonNull ResultStatus status) {
        this(status, null);
    }

    IapException(@NonNull ResultStatus status, @Nullable Throwable throwable) {
        super(status.getMessage(), throwable);
        this.status = status;
    }

    /**
     * HttpIapClient's Async wrappers hand this status to their callbacks on failure.
     */
    public ResultStatus getStatus() {
        return status;
    }
}
