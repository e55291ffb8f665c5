/*
 * Field names used as map keys in LogEntry data. The LogEntry constructor writes LOG_TYPE,
 * LOG_SOURCE, LOG_VERSION, LOG_LEVEL, BODY, CREATE_TIME and TRANSACTION_ID, and the other keys are
 * there for code that adds fields through put. Keys are matched as exact strings, so renaming a
 * value changes that field's name in every record.
 */
package com.pridalio.android.iap.logger;

import com.pridalio.android.iap.log.annotation.FieldMarker;

@SuppressWarnings("WeakerAccess")
public final class LogKeys {
    private static final String TAG = LogKeys.class.getSimpleName();

    @FieldMarker
    public static final String PROJECT_NAME = "projectName";

    @FieldMarker
    public static final String PROJECT_VERSION = "projectVersion";

    @FieldMarker
    public static final String LOG_VERSION = "logVersion";

    @FieldMarker
    public static final String LOG_TYPE = "logType";

    @FieldMarker
    public static final String LOG_SOURCE = "logSource";

    @FieldMarker
    public static final String LOG_LEVEL = "logLevel";

    @FieldMarker
    public static final String BODY = "body";

    @FieldMarker
    public static final String SEND_TIME = "sendTime";

    @FieldMarker
    public static final String PLATFORM = "platform";

    @FieldMarker
    public static final String SDK_VERSION = "sdkVersion";

    @FieldMarker
    public static final String APP_NAME = "appName";

    @FieldMarker
    public static final String PACKAGE_NAME = "packageName";

    @FieldMarker
    public static final String CREATE_TIME = "createTime";

    /**
     * This value ends in upper-case "ID", unlike the camel case of the other keys.
     */
    @FieldMarker
    public static final String TRANSACTION_ID = "transactionID";

    @FieldMarker
    public static final String LNC_BULK_INDEX = "lncBulkIndex";
}
