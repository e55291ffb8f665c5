/*
 * Holds the SDK version constant, the same value as BuildConfig.SDK_VERSION.
 */
package com.pridalio.android.gamebase;

public class GamebaseVersion {
    public static final String SDK_VERSION = "1.12.1";
}
