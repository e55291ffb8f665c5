package com.pridalio.android.iap.log;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.logger.Logger2;

/**
 * Debug output of the log pipeline, switched by IapLogger.setDebug.
 */
public class InternalLog {
    private InternalLog() {
    }

    public static void debug(@NonNull String tag, @NonNull String msg) {
        Logger2.debug(tag, msg);
    }
}
