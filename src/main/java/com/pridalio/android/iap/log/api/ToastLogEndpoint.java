package com.pridalio.android.iap.log.api;

import android.support.annotation.NonNull;

/**
 * Default endpoint; its base URL comes from EndpointConstants, or from the system property
 * {@code pridalio.log.server.url} when that is set (e.g. a local stand-in).
 */
class ToastLogEndpoint extends LogEndpoint {

    @NonNull
    @Override
    String getBaseUrl() {
        return System.getProperty("pridalio.log.server.url", EndpointConstants.BASE_URL);
    }
}
