package com.pridalio.android.iap.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URL;
import java.util.Map;

/**
 * This interface has information for http request such as url, method, timeout, headers and body.
 */
public interface HttpRequest {
    /**
     * Used when HttpClient writes the request body.
     */
    String CHARSET = "UTF-8";

    /**
     * Names and values here are not set automatically; callers pass them to addHeader.
     */
    String HEADER_CONTENT_TYPE = "Content-Type";
    String HEADER_CONTENT_LENGTH = "Content-Length";

    String CONTENT_TYPE_JSON = "application/json";
    String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    /**
     * Gets the target url for request.
     *
     * @return url
     */
    @NonNull
    URL getUrl();

    /**
     * Gets the method for request.
     *
     * @return method
     */
    @NonNull
    String getMethod();

    /**
     * Gets read timeout. Default value is 5000
     *
     * @return read timeout
     */
    int getReadTimeout();

    /**
     * Gets connect timeout. Default value is 5000
     *
     * @return connect timeout
     */
    int getConnectTimeout();

    /**
     * Gets headers
     *
     * @return headers
     */
    @Nullable
    Map<String, String> getHeaders();

    /**
     * Gets body
     *
     * @return body string
     */
    @Nullable
    String getBody();
}
