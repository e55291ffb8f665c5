/*
 * Builds the POST request that asks the server to verify a purchase receipt. The URL is the base
 * URL followed by v1/verify/{appSeq}, and the body is a JSON object of the PurchaseVerifyData
 * fields plus a fixed userChannel value. Both are computed once in the constructor and returned
 * unchanged by getUrl and getBody.
 */
package com.pridalio.android.iap.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class VerifyRequest extends BasePostRequest {
    @NonNull
    private final URL url;

    @NonNull
    private final String body;

    /**
     * The appSeq in the path is passed on its own and can differ from the one inside verifyData;
     * the body sends the one from verifyData.
     */
    VerifyRequest(@NonNull String appSeq, @NonNull Environment env, @NonNull PurchaseVerifyData verifyData)
            throws MalformedURLException, JSONException {
        final Uri uri = Uri.parse(env.getBaseUrl())
                .buildUpon()
                .appendPath("v1")
                .appendPath("verify")
                .appendPath(appSeq)
                .build();

        this.url = new URL(uri.toString());
        this.body = buildBody(verifyData);
    }

    @NonNull
    private static String buildBody(@NonNull PurchaseVerifyData purchaseVerify) throws JSONException {
        String PARAM_APPSEQ = "appSeq";
        String PARAM_PAYMENT_SEQ = "paymentSeq";
        String PARAM_RECEIPT = "receipt";
        String PARAM_SIGNATURE = "signature";
        String PARAM_PRICE = "price";
        String PARAM_CURRENCY = "currency";
        String PARAM_USER_CHANNEL = "userChannel";
        String PARAM_USER_KEY = "userKey";

        JSONObject payloadObject = new JSONObject();
        // The receipt is an Object: a JSONObject or JSONArray receipt nests as JSON in the body,
        // while other types are written in their string form.
        payloadObject.putOpt(PARAM_APPSEQ, purchaseVerify.getAppSeq())
                .putOpt(PARAM_PAYMENT_SEQ, purchaseVerify.getPaymentSeq())
                .putOpt(PARAM_RECEIPT, purchaseVerify.getReceipt())
                .putOpt(PARAM_SIGNATURE, purchaseVerify.getSignature())
                .putOpt(PARAM_PRICE, purchaseVerify.getPrice())
                .putOpt(PARAM_CURRENCY, purchaseVerify.getCurrency())
                .putOpt(PARAM_USER_CHANNEL, "GF")
                .putOpt(PARAM_USER_KEY, purchaseVerify.getUserKey());

        return payloadObject.toString();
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
