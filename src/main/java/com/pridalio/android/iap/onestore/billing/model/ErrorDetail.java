/*
 * Lists the billing outcomes as constants, each pairing a numeric code with a fixed message;
 * RESULT_OK is the only one that is not an error.
 */
package com.pridalio.android.iap.onestore.billing.model;

import android.support.annotation.NonNull;

/**
 * Results of the store's billing calls, with the code and message that are reported and logged.
 */
public enum ErrorDetail {
    /**
     * The codes are not consecutive (0, 1, 2, 6, then 9 through 12), so a code must be matched
     * through getCode, not the ordinal.
     */
    RESULT_OK(0, "Success."),
    RESULT_USER_CANCELED(1, "The user canceled."),
    RESULT_SERVICE_UNAVAILABLE(2, "The store service is unavailable."),
    RESULT_ERROR(6, "The store reported an error."),
    RESULT_PAYMENT_DECLINED(9, "The payment was not completed."),
    RESULT_NEED_LOGIN(10, "The user needs to log in to the store."),
    RESULT_NEED_UPDATE(11, "The store app needs to be installed or updated."),
    RESULT_SECURITY_ERROR(12, "The store reported a security error.");

    private final int code;
    @NonNull
    private final String message;

    ErrorDetail(int code, @NonNull String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return this != RESULT_OK;
    }

    /**
     * Gives the same answer as isError: false only for RESULT_OK, so RESULT_USER_CANCELED also
     * counts as a failure.
     */
    public boolean isFailure() {
        return isError();
    }
}
