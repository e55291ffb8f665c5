/*
 * Accepts one log entry plus optional extra fields to attach to it.
 */
package com.pridalio.android.iap.log.queue;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.logger.LogEntry;

import java.util.Map;

public interface Logger {
    void log(@NonNull LogEntry data, @Nullable Map<? extends String, ?> params);
}
