/*
 * Each constructor form fixes the exception's message when it is built.
 */
package com.milevo.mobill.api.exception;

/**
 * An unrecoverable MOBILL failure.
 */
public class InAppRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InAppRuntimeException(String message) {
        super(message);
    }

    public InAppRuntimeException(Throwable cause) {
        super(cause);
    }

    public InAppRuntimeException(InAppExceptionType type) {
        this(type, null);
    }

    public InAppRuntimeException(InAppExceptionType type, String detail) {
        // A type with code 12 and message "Timeout" plus detail "x" gives "12: Timeout (x)"; a
        // null detail drops the bracket.
        super(type.getErrorCode() + ": " + type.getMessage() + (detail == null ? "" : " (" + detail + ")"));
    }
}
