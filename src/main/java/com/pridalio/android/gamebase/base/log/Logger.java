/*
 * Filters log lines by a process-wide minimum level and writes the rest to logcat; the level
 * setter may be called from any thread.
 */
package com.pridalio.android.gamebase.base.log;

import android.util.Log;

/**
 * The game-platform part's logcat output, below a level (WARN unless debug mode is on).
 */
public class Logger {
    /**
     * volatile so a level set on one thread is seen by logging on others; the default drops
     * VERBOSE, DEBUG and INFO.
     */
    private static volatile int logLevel = Log.WARN;

    private Logger() {
    }

    public static void setLogLevel(int androidLogLevel) {
        logLevel = androidLogLevel;
    }

    private static void print(int level, String tag, String message) {
        if (level >= logLevel) {
            // String.valueOf prints a null message as the text null.
            Log.println(level, tag, String.valueOf(message));
        }
    }

    public static void v(String tag, String message) {
        print(Log.VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        print(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        print(Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        print(Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        print(Log.ERROR, tag, message);
    }
}
