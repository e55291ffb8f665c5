/*
 * Makes a random version-4 UUID in its 36-character dashed string form.
 */
package com.pridalio.android.gamebase.base;

import java.util.UUID;

/**
 * Small helpers.
 */
public class Utility {
    private Utility() {
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
