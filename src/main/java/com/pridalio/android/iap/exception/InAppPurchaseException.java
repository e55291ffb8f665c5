package com.pridalio.android.iap.exception;

/**
 * A failed in-app purchase call, with its error code (see InAppExceptionType).
 */
public class InAppPurchaseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    /**
     * errorCode is kept as given; no range is checked.
     */
    public InAppPurchaseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
