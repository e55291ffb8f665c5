/*
 * Process-wide switch for debug logging: logDebug forwards to Log.d only after setEnabled(true),
 * and the flag starts off.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.util.Log;

public class DebugLog {

    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
    }

    public static void logDebug(@NonNull String tag, @NonNull String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
