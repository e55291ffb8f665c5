/*
 * Log record kept as a flat map from LogKeys names to values. Builder gathers type, source, level,
 * message and transaction ID, and its setters replace null inputs with defaults. The private
 * constructor then adds the log version and the creation time in milliseconds. The protected copy
 * constructor, put and putAll let subclasses extend a record with more fields.
 */
package com.pridalio.android.iap.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.util.Preconditions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LogEntry implements Serializable {

    private static final long serialVersionUID = 7560359905297430245L;

    private static final String TAG = LogEntry.class.getSimpleName();

    private final Map<String, Object> data;

    private LogEntry(@NonNull Builder builder) {
        data = new HashMap<>();

        data.put(LogKeys.LOG_TYPE, builder.type);
        data.put(LogKeys.LOG_SOURCE, builder.source);
        data.put(LogKeys.LOG_VERSION, LogVersion.VERSION);
        // The level is stored as its enum name, e.g. LogLevel.ERROR becomes the string "ERROR".
        data.put(LogKeys.LOG_LEVEL, builder.level.name());
        data.put(LogKeys.BODY, builder.message);
        data.put(LogKeys.CREATE_TIME, System.currentTimeMillis());
        data.put(LogKeys.TRANSACTION_ID, builder.transactionId);
    }

    protected LogEntry(@NonNull LogEntry logEntry) {
        // The copy gets its own map, but the values in it are the same objects as in the source
        // entry.
        data = new HashMap<>(logEntry.getData());
    }

    public Object get(@NonNull String field) {
        return data.get(field);
    }

    @NonNull
    public Map<String, Object> getData() {
        // Returns the live map, so changes made by a caller alter this entry.
        return data;
    }

    protected void put(@NonNull String field, @Nullable Object value) {
        // A null value removes the field instead of storing null, so a missing field and a null
        // one read the same through get().
        if (value == null) {
            data.remove(field);
        } else {
            data.put(field, value);
        }
    }

    protected void putAll(@NonNull Map<? extends String, ?> entries) {
        data.putAll(entries);
    }

    public static final class Builder {
        private String type;

        private String source;

        private LogLevel level;

        private String message;

        /**
         * Each builder starts with a random UUID; setTransactionId replaces it only with a
         * non-empty string.
         */
        private String transactionId = UUID.randomUUID().toString();

        public Builder setSource(String source) {
            this.source = (source == null ? "" : source);
            return this;
        }

        public Builder setType(String type) {
            this.type = (type == null ? "" : type);
            return this;
        }

        public Builder setLevel(LogLevel level) {
            this.level = (level == null ? LogLevel.DEBUG : level);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = (message == null ? "" : message);
            return this;
        }

        public Builder setTransactionId(String transactionId) {
            if (transactionId != null && !transactionId.isEmpty()) {
                this.transactionId = transactionId;
            }
            return this;
        }

        public LogEntry build() {
            // The setters never store null, so these checks fail only for a field whose setter was
            // never called, e.g. a builder with no setType call fails here.
            Preconditions.checkNotNull(type, "Log type cannot be null.");
            Preconditions.checkNotNull(source, "Log source cannot be null.");
            Preconditions.checkNotNull(level, "Log level cannot be null.");
            Preconditions.checkNotNull(message, "Log message cannot be null.");
            Preconditions.checkNotNull(transactionId, "Log transaction id cannot be null.");

            return new LogEntry(this);
        }
    }
}
