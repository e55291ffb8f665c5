/*
 * POST request that asks for one user's unconsumed purchases. The constructor fixes both the URL
 * and the JSON body, so getUrl and getBody only return stored values.
 */
package com.pridalio.android.iap.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseListRequest extends BasePostRequest {

    @NonNull
    private final URL url;

    @NonNull
    private final String requestBody;

    PurchaseListRequest(@NonNull String appSeq,
                        @NonNull String userKey,
                        @NonNull Environment environment) throws MalformedURLException, JSONException {

        // {url}/v1/consumable/list
        Uri uri = Uri.parse(environment.getBaseUrl())
                .buildUpon()
                .appendPath("v1")
                .appendPath("consumable")
                .appendPath("list")
                .build();
        // A MalformedURLException here stops construction before the body is built.
        url = new URL(uri.toString());
        requestBody = buildRequestBody(appSeq, userKey);
    }

    /**
     * Builds a body with a constant userChannel value plus appSeq and userKey; putOpt leaves out
     * any key whose value is null rather than failing.
     */
    @NonNull
    private static String buildRequestBody(@NonNull String appSeq,
                                           @NonNull String userKey) throws JSONException {
        JSONObject body = new JSONObject();
        body.putOpt("userChannel", "GF");
        body.putOpt("appSeq", appSeq);
        body.putOpt("userKey", userKey);

        return body.toString();
    }

    @Override
    @NonNull
    public URL getUrl() {
        return url;
    }

    @Override
    @Nullable
    public String getBody() {
        return requestBody;
    }
}
