package com.pridalio.android.gamebase.base;

import com.pridalio.android.iap.util.Preconditions;

/**
 * Argument checks that throw on failure (the SDK's Preconditions under the names this part uses).
 */
public class Validate {
    private Validate() {
    }

    public static void notNull(Object value, String name) {
        // The name only goes into the message, e.g. notNull(x, "activity") fails with: 'activity'
        // cannot be null.
        Preconditions.checkNotNull(value, "'" + name + "' cannot be null.");
    }

    public static void notNullOrEmpty(String value, String name) {
        Preconditions.checkNotEmpty(value, "'" + name + "' cannot be null or empty.");
    }
}
