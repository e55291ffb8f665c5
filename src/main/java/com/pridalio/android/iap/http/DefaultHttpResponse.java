package com.pridalio.android.iap.http;

import android.support.annotation.Nullable;

import java.net.HttpURLConnection;

/**
 * This class is simple model which has information about status code, response message and body.
 *
 * @see HttpClient
 * @see HttpRequest
 * @see HttpResponse
 */
public class DefaultHttpResponse implements HttpResponse {
    /**
     * Filled by HttpClient after construction through the setters, which is why there are no
     * constructor arguments.
     */
    private int statusCode;
    private String message;
    private String body;

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Nullable
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean isSuccess() {
        return this.statusCode == HttpURLConnection.HTTP_OK;
    }

    @Nullable
    @Override
    public String getBody() {
        return body;
    }

    @Override
    public void setBody(String body) {
        this.body = body;
    }
}
