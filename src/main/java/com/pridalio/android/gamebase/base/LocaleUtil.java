/*
 * Gives the country of the default locale, which is an empty string when the locale names no
 * country.
 */
package com.pridalio.android.gamebase.base;

import java.util.Locale;

/**
 * The device locale's facts.
 */
public class LocaleUtil {
    private LocaleUtil() {
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
