package com.pridalio.android.iap.util;

/**
 * Creates classes that are known by name only.
 */
public class Reflection {
    private Reflection() {
    }

    public static Object newInstance(String className)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Needs a public no-argument constructor; otherwise it throws InstantiationException or
        // IllegalAccessException.
        return Class.forName(className).newInstance();
    }
}
