/*
 * Returns the app's label through the IAP SDK's AppInfo; the class holds no state and cannot be
 * instantiated.
 */
package com.pridalio.android.gamebase.base;

import android.content.Context;

import com.pridalio.android.iap.util.AppInfo;

/**
 * The app's own facts.
 */
public class ApplicationUtil {
    private ApplicationUtil() {
    }

    public static String getApplicationName(Context context) {
        return AppInfo.getAppLabel(context);
    }
}
