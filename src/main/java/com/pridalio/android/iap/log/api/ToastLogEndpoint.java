package com.pridalio.android.iap.log.api;

import android.support.annotation.NonNull;

/**
 * Default endpoint; its base URL comes from EndpointConstants.
 */
class ToastLogEndpoint extends LogEndpoint {

    @NonNull
    @Override
    String getBaseUrl() {
        return EndpointConstants.BASE_URL;
    }
}
