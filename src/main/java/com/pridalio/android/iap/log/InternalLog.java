package com.pridalio.android.iap.logger;

import android.support.annotation.NonNull;
import android.util.Log;

/**
 * The logger's own logcat output; debug lines show only after setDebug(true).
 */
public class Logger2 {
    private static volatile boolean debug = false;

    private Logger2() {
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void log(@NonNull String tag, @NonNull String msg) {
        Log.i(tag, msg);
    }

    public static void debug(@NonNull String tag, @NonNull String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
