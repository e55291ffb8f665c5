package com.pridalio.android.iap.log;

import android.support.annotation.NonNull;
import android.util.Log;

/**
 * The remote log's own logcat output; debug lines show only after setDebug(true) (IapLogger.setDebug).
 */
public class InternalLog {
    /**
     * Volatile, so a switch made on one thread is seen by loggers on every thread.
     */
    private static volatile boolean debug = false;

    private InternalLog() {
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void log(@NonNull String tag, @NonNull String msg) {
        // Info lines are written whether debug is on or off.
        Log.i(tag, msg);
    }

    public static void debug(@NonNull String tag, @NonNull String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
