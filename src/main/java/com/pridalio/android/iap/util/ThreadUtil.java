package com.pridalio.android.iap.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public class ThreadUtil {

    /**
     * @return true if this thread is UI thread.
     */
    public static boolean isMainThread() {
        // False on any thread without a Looper, because myLooper returns null then.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Throw IllegalStateException if current thread is not main thread.
     */
    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Expected to run on UI thread!");
        }
    }

    /**
     * Throw IllegalStateException if current thread is main thread.
     */
    public static void assertNotMainThread() {
        if (isMainThread()) {
            throw new IllegalStateException("Expected not to run on UI thread!");
        }
    }

    /**
     * Posts the specified runnable to the UI thread.
     *
     * @param runnable The runnable to be executed.
     */
    public static void runOnUiThread(@NonNull Runnable runnable) {
        // From a background thread the runnable runs later, asynchronously; on the main thread it
        // runs immediately, before this method returns.
        if (!isMainThread()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
