/*
 * Holds the base server address that log request URLs start from.
 */
package com.pridalio.android.iap.log.api;

class EndpointConstants {
    static final String BASE_URL = "https://api-logncrash.cloud.pridalio.com";
}
