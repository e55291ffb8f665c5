package com.pridalio.android.iap.http;

import android.support.annotation.Nullable;

/**
 * The HttpResponse contains information such as state, status code, messages and body.
 */
public interface HttpResponse {
    /**
     * Gets the status code from an HTTP response.
     *
     * @return the status code of the response
     */
    int getStatusCode();

    /**
     * Sets the status code from an HTTP response.
     */
    void setStatusCode(int statusCode);

    /**
     * Gets the message sent with this response.
     * This method can be {@code null}.
     *
     * @return the message sent with this response
     */
    @Nullable
    String getMessage();

    /**
     * Sets the message sent with this response.
     *
     * @param message the message sent with this response
     */
    void setMessage(@Nullable String message);

    /**
     * Gets the request is success. The request is successful if {@link #getStatusCode()} return 200.
     * Otherwise, the request is failure.
     *
     * @return {@code true} if the status code is 200
     */
    boolean isSuccess();


    /**
     * Gets the response body.
     *
     * @return the response body
     */
    @Nullable
    String getBody();

    /**
     * Sets the response body.
     *
     * @param body the response body
     */
    void setBody(@Nullable String body);
}
