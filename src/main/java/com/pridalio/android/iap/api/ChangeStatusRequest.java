/*
 * Builds the POST request that reports a payment's status change. The constructor makes the URL
 * from the environment's base URL plus the segments v1/payment/change, and serializes the
 * PaymentStatus to a JSON body once, so getUrl and getBody only return stored values.
 */
package com.pridalio.android.iap.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ChangeStatusRequest extends BasePostRequest {

    @NonNull
    private final URL url;

    @NonNull
    private final String body;

    ChangeStatusRequest(@NonNull Environment env, @NonNull PaymentStatus purchaseStatus)
            throws MalformedURLException, JSONException {

        final Uri uri = Uri.parse(env.getBaseUrl())
                .buildUpon()
                .appendPath("v1")
                .appendPath("payment")
                .appendPath("change")
                .build();

        // MalformedURLException reaches the caller when the built string has no protocol that URL
        // knows, so a request is never built with only part of its fields set.
        this.url = new URL(uri.toString());
        this.body = buildBody(purchaseStatus);
    }

    private String buildBody(@NonNull PaymentStatus purchaseStatus) throws JSONException {
        String PARAM_PAYMENT_SEQ = "paymentSeq";
        String PARAM_STATUS = "status";
        String PARAM_ACCESS_TOKEN = "accessToken";

        // putOpt skips a key whose value is null, so a missing field is left out of the body
        // rather than sent as null.
        return new JSONObject()
                .putOpt(PARAM_PAYMENT_SEQ, purchaseStatus.getPaymentSeq())
                .putOpt(PARAM_STATUS, purchaseStatus.getPurchaseStatus())
                .putOpt(PARAM_ACCESS_TOKEN, purchaseStatus.getAccessToken())
                .toString();
    }

    @NonNull
    @Override
    public URL getUrl() {
        return this.url;
    }

    @Nullable
    @Override
    public String getBody() {
        return this.body;
    }
}
