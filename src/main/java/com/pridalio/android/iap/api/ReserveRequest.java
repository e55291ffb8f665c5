/*
 * POST request that reserves a purchase in one market. The constructor builds the URL from the
 * environment's base URL plus v1/reserve/{marketId} and serializes the body once.
 */
package com.pridalio.android.iap.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ReserveRequest extends BasePostRequest {

    @NonNull
    private final URL url;

    @NonNull
    private final String requestBody;

    ReserveRequest(@NonNull String appSeq,
                   @NonNull String marketId,
                   @NonNull Environment environment,
                   @NonNull ReserveParams params) throws MalformedURLException, JSONException {

        // {url}/v1/reserve/{marketId}
        Uri uri = Uri.parse(environment.getBaseUrl())
                .buildUpon()
                .appendPath("v1")
                .appendPath("reserve")
                .appendPath(marketId)
                .build();
        url = new URL(uri.toString());
        requestBody = buildRequestBody(appSeq, params);
    }

    /**
     * Maps params to the server's key names: itemId is sent as marketItemId, userId as userKey and
     * countryCode as location, along with a constant userChannel and the client's appSeq. itemSeq
     * is not sent, and putOpt drops a null paymentSeq from the body instead of writing null.
     */
    @NonNull
    private static String buildRequestBody(@NonNull String appSeq,
                                           @NonNull ReserveParams params) throws JSONException {
        JSONObject body = new JSONObject();
        body.putOpt("paymentSeq", params.getPaymentSeq());
        body.putOpt("marketItemId", params.getItemId());
        body.putOpt("userChannel", "GF");
        body.putOpt("appSeq", appSeq);
        body.putOpt("userKey", params.getUserId());
        body.putOpt("location", params.getCountryCode());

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
