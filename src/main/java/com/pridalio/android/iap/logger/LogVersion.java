/*
 * Holds the version string that LogEntry writes under LogKeys.LOG_VERSION in each entry it builds.
 */
package com.pridalio.android.iap.logger;

import android.support.annotation.VisibleForTesting;

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public class LogVersion {
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static final String VERSION = "v2";
}
