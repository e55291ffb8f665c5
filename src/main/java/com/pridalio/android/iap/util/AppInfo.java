/*
 * Reads details about the running app from its Context: package name, display label and version
 * name, plus the process id. The label and version lookups each ask PackageManager about the app's
 * own package with no flags. They return null instead of throwing when the package cannot be
 * found, so callers must handle null.
 */
package com.pridalio.android.iap.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

public class AppInfo {

    public static String getPackageName(@NonNull Context context) {
        return context.getPackageName();
    }

    public static String getAppLabel(@NonNull Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context);
        if (applicationInfo == null) {
            return null;
        }

        final PackageManager pm = context.getPackageManager();
        return (String) pm.getApplicationLabel(applicationInfo);
    }

    public static String getVersionName(@NonNull Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return null;
        }

        return packageInfo.versionName;
    }

    public static int getPid() {
        return android.os.Process.myPid();
    }

    /**
     * Returns null when the package lookup fails; the exception is only printed, so callers see
     * the failure only as that null.
     */
    private static ApplicationInfo getApplicationInfo(@NonNull Context context) {
        final String packageName = getPackageName(context);
        ApplicationInfo applicationInfo = null;
        try {
            final PackageManager packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationInfo;
    }

    private static PackageInfo getPackageInfo(@NonNull Context context) {
        final String packageName = getPackageName(context);
        PackageInfo packageInfo = null;
        try {
            final PackageManager packageManager = context.getPackageManager();
            // Flags of 0 request the basic PackageInfo, which already carries versionName.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }
}
