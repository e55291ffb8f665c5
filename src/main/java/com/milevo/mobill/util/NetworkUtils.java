package com.milevo.mobill.util;

import android.content.Context;

import java.util.Locale;

/**
 * The user's location as a country code (e.g. "KR"), from the device's locale.
 */
public class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Uses the JVM default locale's country when the first configured locale has none (e.g. plain
     * "en"). The result can still be empty.
     */
    public static String getLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getCountry().isEmpty() ? Locale.getDefault().getCountry() : locale.getCountry();
    }
}
