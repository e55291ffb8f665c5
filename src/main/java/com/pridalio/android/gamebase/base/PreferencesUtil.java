/*
 * Stores strings in one private SharedPreferences file, opened through the application context
 * held by GamebaseSystemInfo, so that singleton must be initialized before any call.
 */
package com.pridalio.android.gamebase.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridalio.android.gamebase.GamebaseSystemInfo;

/**
 * The part's preferences, in the application context that GamebaseSystemInfo was initialized with.
 */
public class PreferencesUtil {
    private static final String PREFS_NAME = "gamebase_preferences";

    private PreferencesUtil() {
    }

    private static SharedPreferences preferences() {
        return GamebaseSystemInfo.getInstance().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply() writes to disk asynchronously, but the new value is visible to the next
        // getString at once.
        preferences().edit().putString(key, value).apply();
    }
}
