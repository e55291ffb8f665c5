/*
 * Extends a LogEntry with project attributes and sending metadata, all stored as entries under
 * fixed keys. The Builder takes a source entry and requires a project key and version; the key is
 * stored under "projectName". Bulk index and send time are set later by LogBulk, and both size
 * methods measure the text of getData().
 */
package com.pridalio.android.iap.log.queue;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.logger.LogEntry;
import com.pridalio.android.iap.util.Preconditions;

import java.util.Map;

public class LogRecord extends LogEntry {

    public static class Builder {

        private LogEntry source;
        private String projectKey;
        private String projectVersion;
        private String extra;

        public Builder(@NonNull LogEntry source) {
            this.source = source;
        }

        public Builder setProjectKey(@NonNull String projectKey) {
            this.projectKey = projectKey;
            return this;
        }

        public Builder setProjectVersion(@NonNull String projectVersion) {
            this.projectVersion = projectVersion;
            return this;
        }

        public Builder setExtra(@Nullable String extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Checks the project key and version with Preconditions.checkNotEmpty before the record is
         * made.
         */
        public LogRecord build() {
            Preconditions.checkNotEmpty(projectKey, "Project key cannot be null or empty.");
            Preconditions.checkNotEmpty(projectVersion, "Project version cannot be null or empty.");
            return new LogRecord(this);
        }
    }

    private LogRecord(@NonNull Builder builder) {
        super(builder.source);

        // Inject project attributes.
        put("projectName", builder.projectKey);
        put("projectVersion", builder.projectVersion);
    }

    String getProjectName() {
        return (String) get("projectName");
    }

    String getProjectVersion() {
        return (String) get("projectVersion");
    }

    void addFields(@NonNull Map<? extends String, ?> extra) {
        putAll(extra);
    }

    /**
     * setBulkIndex stores the value as an Integer and it is cast back here, so it should be set
     * before it is read.
     */
    int getBulkIndex() {
        return (Integer) get("lncBulkIndex");
    }

    public void setBulkIndex(int bulkIndex) {
        put("lncBulkIndex", Integer.valueOf(bulkIndex));
    }

    long getSendTime() {
        return (Long) get("sendTime");
    }

    public void setSendTime(long time) {
        put("sendTime", Long.valueOf(time));
    }

    /**
     * Counts the characters of the data's string form, e.g. 7 for a rendering of {"a":1};
     * getLength gives the same number because toString returns that string.
     */
    public long getJsonSize() {
        return getData().toString().length();
    }

    public long getLength() {
        return toString().length();
    }

    @Override
    public String toString() {
        return getData().toString();
    }
}
