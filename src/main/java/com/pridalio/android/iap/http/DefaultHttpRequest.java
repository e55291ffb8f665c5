/*
 * Describes one HTTP request for HttpClient. Builder collects the URL, method, timeouts, headers
 * and body, build() checks that a URL and a non-empty method are set, and the private constructor
 * copies the builder's fields into the request. HttpClient.execute reads these getters to
 * configure an HttpURLConnection. It adds headers only when the map is non-null and writes the
 * body only when one was set.
 */
package com.pridalio.android.iap.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.util.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is simple model which has information about url, method, headers, body, etc.
 *
 * @see HttpClient
 * @see HttpRequest
 * @see HttpResponse
 */
public class DefaultHttpRequest implements HttpRequest {
    private URL url;
    private String method;
    private int readTimeout;
    private int connectTimeout;
    private Map<String, String> headers;
    private String body;

    private DefaultHttpRequest(@NonNull Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.readTimeout = builder.readTimeout;
        this.connectTimeout = builder.connectTimeout;
        // The builder's map is assigned by reference, not copied, so addHeader calls on the same
        // builder after build() also change this request's headers.
        this.headers = builder.headers;
        this.body = builder.body;
    }

    @NonNull
    @Override
    public URL getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Nullable
    @Override
    public Map<String, String> getHeaders() {
        // Null when addHeader was never called on the builder; HttpClient skips header setup in
        // that case.
        return headers;
    }

    @Nullable
    @Override
    public String getBody() {
        return body;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This class is a helper class for building DefaultHttpRequest object.
     *
     * @see DefaultHttpRequest
     */
    public static class Builder {
        private URL url;
        private String method;
        /**
         * Both timeouts are milliseconds as passed to HttpURLConnection and default to 5000 when
         * their setter is not called.
         */
        private int readTimeout = 5000;
        private int connectTimeout = 5000;
        private Map<String, String> headers;
        private String body;

        private Builder() {
            // Empty
        }

        @NonNull
        public Builder setUrl(@NonNull URL url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder setUrl(@NonNull String url) throws MalformedURLException {
            // java.net.URL throws MalformedURLException for a string it cannot parse, and the
            // builder's previous URL stays in place then.
            this.url = new URL(url);
            return this;
        }

        @NonNull
        public Builder setMethod(@NonNull String method) {
            this.method = method;
            return this;
        }

        @NonNull
        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        @NonNull
        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        @NonNull
        public Builder addHeader(String key, String value) {
            // The map is created on the first header, so a builder with no headers yields a
            // request whose getHeaders() is null; adding the same key twice keeps only the later
            // value.
            if (this.headers == null) {
                this.headers = new HashMap<>();
            }

            this.headers.put(key, value);
            return this;
        }

        @NonNull
        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        /**
         * Gets a new built DefaultHttpRequest object.
         *
         * @return the {@link DefaultHttpRequest} object that built by builder
         * @see DefaultHttpRequest
         */
        @NonNull
        public DefaultHttpRequest build() {
            // Only url and method are validated; body, headers and timeouts may stay at their
            // defaults.
            Preconditions.checkNotNull(url, "Url cannot be null.");
            Preconditions.checkNotEmpty(method, "Method cannot be null or empty.");

            return new DefaultHttpRequest(this);
        }
    }
}
