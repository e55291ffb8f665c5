package com.pridalio.android.iap.util;

import android.os.Looper;
import android.text.TextUtils;

/**
 * Collection of Simple guava-style preconditions.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     * @param reference an object reference
     * @param errorMessage the exception message to use if the check fails
     * @throws NullPointerException if reference is null
     */
    public static void checkNotNull(Object reference, Object errorMessage) {
        if (reference == null) {
            // String.valueOf makes a null message read "null" instead of throwing again.
            throw new NullPointerException(String.valueOf(errorMessage));
        }
    }

    /**
     * Ensures that an String is not emply. An String is considered empty if it is null OR empty.
     * Useful for validating parameters. Throws an IllegalArgumentException if the String is empty.
     * @param errorMessage the exception message to use if the check fails
     * @throws IllegalArgumentException If string is empty
     */
    public static void checkNotEmpty(String string, Object errorMessage) {
        // Both null and "" fail this check.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Checks that we are currently in the main thread
     * @param errorMessage the exception message to use if the check fails
     * @throws IllegalStateException If we are not in the main thread
     */
    public static void checkMainThread(Object errorMessage) {
        // Same test as ThreadUtil.isMainThread, so a thread without a Looper counts as not main.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Checks that we are currently not in the main thread
     * @param errorMessage the exception message to use if the check fails
     * @throws IllegalStateException If we are in the main thread
     */
    public static void checkNotMainThread(Object errorMessage) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }
}
