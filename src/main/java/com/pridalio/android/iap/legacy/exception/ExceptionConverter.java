/*
 * Turns either a legacy InAppExceptionType or an IapResult into an InAppPurchaseException that
 * carries the same code and message. Both static methods return null for null input instead of
 * throwing, so callers must check the result.
 */
package com.pridalio.android.iap.legacy.exception;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.exception.InAppPurchaseException;

/**
 * 예외 객체 변환 클래스
 */
public class ExceptionConverter {

    public static InAppPurchaseException fromExceptionType(InAppExceptionType exceptionType) {
        if (exceptionType == null) {
            return null;
        }
        return new InAppPurchaseException(exceptionType.getErrorCode(), exceptionType.getMessage());
    }

    public static InAppPurchaseException fromResult(IapResult result) {
        if (result == null) {
            return null;
        }
        return new InAppPurchaseException(result.getCode(), result.getMessage());
    }

}
