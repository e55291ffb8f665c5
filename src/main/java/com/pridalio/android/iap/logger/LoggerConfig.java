/*
 * Holds the project key, built through its Builder. build() runs the key through
 * Preconditions.checkNotEmpty first, so a null or empty key fails when the config is built rather
 * than later. IapLogger builds one and passes it to LogRecorder.
 */
package com.pridalio.android.iap.logger;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.util.Preconditions;

@SuppressWarnings({"WeakerAccess", "unused"})
public class LoggerConfig {
    private final String projectKey;

    private LoggerConfig(@NonNull Builder builder) {
        projectKey = builder.projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public static class Builder {
        private String projectKey;

        public Builder setProjectKey(@NonNull String projectKey) {
            this.projectKey = projectKey;
            return this;
        }

        public LoggerConfig build() {
            Preconditions.checkNotEmpty(projectKey, "Project key cannot be null or empty.");
            return new LoggerConfig(this);
        }
    }
}
