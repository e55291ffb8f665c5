/*
 * Implements Logger by turning each LogEntry into a LogRecord tagged with the project key and app
 * version, adding the caller's fields and then fixed SDK fields, and handing the record to a
 * LogDispatcher. The constructor collects OS, app and package details once. It also creates the
 * dispatcher, which starts its threads and network listener right away.
 */
package com.pridalio.android.iap.log.queue;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pridalio.android.iap.logger.LogEntry;
import com.pridalio.android.iap.logger.LoggerConfig;
import com.pridalio.android.iap.util.AppInfo;

import java.util.HashMap;
import java.util.Map;

public final class LogRecorder implements Logger {

    private final String projectKey;
    private final String osVersion;

    private String appVersion;
    private String appName;
    private String packageName;

    private LogDispatcher worker;

    public LogRecorder(@NonNull Context context, @NonNull LoggerConfig config) {
        this.osVersion = "Android " + Build.VERSION.RELEASE;
        this.projectKey = config.getProjectKey();

        this.appVersion = AppInfo.getVersionName(context);
        this.appName = AppInfo.getAppLabel(context);
        this.packageName = AppInfo.getPackageName(context);
        this.worker = new LogDispatcher(context, projectKey);

        // Blank app details get placeholders, so a missing version name becomes "0.0.0" and still
        // passes the record builder's non-empty check.
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = "0.0.0";
        }
        if (TextUtils.isEmpty(appName)) {
            appName = "unknown";
        }
        if (TextUtils.isEmpty(packageName)) {
            packageName = "unknown";
        }
    }

    @Override
    public void log(@NonNull LogEntry data, @Nullable Map<? extends String, ?> extra) {
        LogRecord record = new LogRecord.Builder(data)
                .setProjectKey(projectKey)
                .setProjectVersion(appVersion)
                .build();

        Map<? extends String, ?> callerFields = (extra == null ? new HashMap<String, Object>() : extra);
        Map<String, Object> sdkFields = new HashMap<>();
        sdkFields.put("sdkVersion", "1.5.0");
        sdkFields.put("platform", osVersion);
        sdkFields.put("appName", appName);
        sdkFields.put("packageName", packageName);

        // SDK fields are added after the caller's fields; enqueue returns at once and may drop the
        // record when the receive queue is full.
        record.addFields(callerFields);
        record.addFields(sdkFields);
        worker.enqueue(record);
    }
}
