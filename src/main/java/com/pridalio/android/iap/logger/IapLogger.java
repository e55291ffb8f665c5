/*
 * Static front end that turns info, debug and error calls into LogEntry objects tagged with the
 * given type, source and level, and passes them to a single LogRecorder. initialize must run
 * first: until it has created the recorder, log calls are dropped without any error. Any later
 * initialize call only writes an internal log line and keeps the first recorder.
 */
package com.pridalio.android.iap.logger;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.log.InternalLog;
import com.pridalio.android.iap.log.queue.LogRecorder;
import com.pridalio.android.iap.log.queue.Logger;

import java.util.Map;

public class IapLogger {
    private static final String TAG = "IapLogger";
    private static final String APP_KEY = "YOUR_PROJECT_KEY";

    @Nullable
    private static Logger logger = null;

    private IapLogger() {
    }

    public static synchronized void initialize(@NonNull Context context) {
        if (logger != null) {
            InternalLog.log(TAG, "It has already been initialized.");
            return;
        }

        final LoggerConfig config = new LoggerConfig.Builder().setProjectKey(APP_KEY).build();
        // The application context is passed so the recorder does not keep hold of the caller's
        // short-lived context.
        logger = new LogRecorder(context.getApplicationContext(), config);
    }

    public static void setDebug(boolean on) {
        InternalLog.setDebug(on);
    }

    public static void info(@NonNull String type, @NonNull String source, @NonNull String message, @Nullable Map<String, Object> extra) {
        log(type, source, LogLevel.INFO, message, extra);
    }

    public static void debug(@NonNull String type, @NonNull String source, @NonNull String message, @Nullable Map<String, Object> extra) {
        log(type, source, LogLevel.DEBUG, message, extra);
    }

    public static void error(@NonNull String type, @NonNull String source, @NonNull String message, @Nullable Map<String, Object> extra) {
        log(type, source, LogLevel.ERROR, message, extra);
    }

    /**
     * Each call builds a fresh LogEntry, so each gets its own creation time and random transaction
     * ID; extra goes to the recorder alongside the entry and is not merged here.
     */
    private static void log(@NonNull String type, @NonNull String source, @NonNull LogLevel logLevel, @NonNull String message, @Nullable Map<String, Object> extra) {
        if (logger != null) {
            final LogEntry logEntry = new LogEntry.Builder()
                    .setMessage(message)
                    .setLevel(logLevel)
                    .setType(type)
                    .setSource(source)
                    .build();
            logger.log(logEntry, extra);
        }
    }
}
