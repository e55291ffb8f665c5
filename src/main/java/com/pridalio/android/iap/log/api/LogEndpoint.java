/*
 * Builds the log upload URL by joining a base address supplied by a subclass, an API version and a
 * fixed "log" segment.
 */
package com.pridalio.android.iap.log.api;

import android.support.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class LogEndpoint {

    @NonNull
    public URL buildUrl(@NonNull String version) throws MalformedURLException {
        // For version "v2" and base address B this yields B/v2/log.
        String path = String.format("%s/%s/log", getBaseUrl(), version);
        return new URL(path);
    }

    @NonNull
    abstract String getBaseUrl();

    @NonNull
    public static LogEndpoint getDefault() {
        return new ToastLogEndpoint();
    }
}
