package com.milevo.mobill.net;

import android.net.Uri;

import com.pridalio.android.iap.http.HttpMethod;
import com.pridalio.android.iap.http.HttpRequest;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to the MOBILL server: parameters go into the query of a GET and into the JSON body of a POST.
 */
public class AbstractRequest implements HttpRequest {
    /**
     * The same 10 seconds applies to both connecting and reading.
     */
    private static final int TIMEOUT_MS = 10000;

    private final URL url;
    private final String method;
    private final Map<String, String> headers = new HashMap<>();
    private final String body;

    private AbstractRequest(Builder builder) throws MalformedURLException {
        this.method = builder.method;
        // Only the exact string HttpMethod.GET takes the query path; any other method sends a
        // body.
        if (HttpMethod.GET.equals(method)) {
            Uri.Builder uri = Uri.parse(builder.url).buildUpon();
            for (java.util.Iterator<String> keys = builder.params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are turned into text, so a nested object is written as its JSON text and
                // JSONObject.NULL as "null".
                uri.appendQueryParameter(key, String.valueOf(builder.params.opt(key)));
            }
            this.url = new URL(uri.build().toString());
            this.body = null;
        } else {
            this.url = new URL(builder.url);
            // A POST with no params sends "{}".
            this.body = builder.params.toString();
        }
        // The header depends only on the flag, so a GET can carry it too.
        if (builder.jsonBody) {
            headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
        }
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public int getReadTimeout() {
        return TIMEOUT_MS;
    }

    @Override
    public int getConnectTimeout() {
        return TIMEOUT_MS;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBody() {
        return body;
    }

    public static class Builder {
        private final String url;
        /**
         * A builder with no method call makes a GET.
         */
        private String method = HttpMethod.GET;
        private boolean jsonBody;
        private JSONObject params = new JSONObject();

        public Builder(String url) {
            this.url = url;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder enableJsonBody(boolean jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        public Builder params(JSONObject params) {
            // This replaces the whole params object, so addParameter calls made before it are
            // lost; call params first.
            this.params = params;
            return this;
        }

        public Builder addParameter(String key, Object value) {
            try {
                params.put(key, value);
            } catch (org.json.JSONException e) {
                // An invalid value, such as a NaN double, becomes an unchecked
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        /**
         * A bad URL throws MalformedURLException here. It is an IOException, so JSONRequestRunner
         * reports it as onError(-1, ...).
         */
        AbstractRequest build() throws MalformedURLException {
            return new AbstractRequest(this);
        }
    }
}
