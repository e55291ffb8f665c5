package com.pridalio.android.iap.onestore;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.api.DebugLog;
import com.pridalio.android.iap.logger.IapLogger;

/**
 * Debug switch of the ONE store path: the IAP client's request logs and the remote log's own output.
 */
public class OneStoreSdk {
    private OneStoreSdk() {
    }

    /**
     * Sets both switches together, so the two outputs agree after this call.
     */
    public static void setDebugMode(boolean debug) {
        DebugLog.setEnabled(debug);
        IapLogger.setDebug(debug);
    }

    static void log(@NonNull String tag, @NonNull String message) {
        DebugLog.logDebug(tag, message);
    }
}
