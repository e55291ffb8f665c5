/*
 * Builds IapResult objects from a result code and a message. The message can have an error code
 * and text appended, given directly or taken from an ErrorDetail or ResultStatus.
 */
package com.pridalio.android.iap.util;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.api.ResultStatus;
import com.pridalio.android.iap.onestore.billing.model.ErrorDetail;

import java.util.Locale;

public class ResultFactory {

    private ResultFactory() {
    }

    public static IapResult createResult(final int code, @NonNull final String message) {
        return new IapResult(code, message);
    }

    public static IapResult createResult(final int code, @NonNull final String baseMessage,
            final int errorCode, @NonNull final String errorMessage) {
        // Formats as "base (code:text)"; for example "Purchase failed", 3 and "timeout" give
        // "Purchase failed (3:timeout)". The default locale decides how the number's digits are
        // written.
        final String message = String.format(Locale.getDefault(), "%s (%d:%s)",
                baseMessage, errorCode, errorMessage);
        return createResult(code, message);
    }

    public static IapResult createResult(final int code, @NonNull final String baseMessage,
            @NonNull final ErrorDetail errorDetail) {
        return createResult(code, baseMessage, errorDetail.getCode(), errorDetail.getMessage());
    }

    public static IapResult createResult(final int code, @NonNull final String baseMessage,
            @NonNull final ResultStatus resultStatus) {
        return createResult(code, baseMessage, resultStatus.getCode(), resultStatus.getMessage());
    }
}
