/*
 * Builds the POST request that consumes one purchased item. The URL path
 * inapp/v3/consume/{paymentSeq}/items/{itemSeq} comes from the purchase, and the JSON body carries
 * only its purchase token. The class implements HttpRequest directly rather than through
 * BasePostRequest, so it supplies the method, the 5-second connect and read timeouts and a JSON
 * content type itself.
 */
package com.pridalio.android.iap.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.pridalio.android.iap.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

class ConsumeRequest implements HttpRequest {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    @NonNull
    private final URL url;

    @NonNull
    private final String body;

    ConsumeRequest(@NonNull PurchaseInfo purchase, @NonNull Environment env) throws MalformedURLException, JSONException {
        // appendPath percent-encodes each segment, so a paymentSeq or itemSeq that contains a
        // slash stays a single path segment and adds no levels.
        final Uri uri = Uri.parse(env.getBaseUrl())
                .buildUpon()
                .appendPath("inapp")
                .appendPath("v3")
                .appendPath("consume")
                .appendPath(purchase.getPaymentSeq())
                .appendPath("items")
                .appendPath(purchase.getItemSeq())
                .build();


        this.url = new URL(uri.toString());
        this.body = buildBody(purchase);
    }

    private String buildBody(@NonNull PurchaseInfo purchase) throws JSONException {
        String PARAM_PURCHASE_TOKEN = "purchaseToken";

        JSONObject payloadObject = new JSONObject();
        payloadObject.putOpt(PARAM_PURCHASE_TOKEN, purchase.getPurchaseToken());

        return payloadObject.toString();
    }

    @NonNull
    @Override
    public URL getUrl() {
        return this.url;
    }

    @NonNull
    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public int getReadTimeout() {
        return READ_TIMEOUT_MS;
    }

    @Override
    public int getConnectTimeout() {
        return CONNECT_TIMEOUT_MS;
    }

    @Nullable
    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, so a caller that changes the returned headers does not
        // alter later calls.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        return headers;
    }

    @Nullable
    @Override
    public String getBody() {
        return this.body;
    }

    /**
     * The body is parsed back into a JSONObject so it nests as an object in the indented output
     * rather than as an escaped string; if that fails, Object.toString is returned.
     */
    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .putOpt("url", this.url)
                    .putOpt("body", new JSONObject(this.body))
                    .toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toString();
    }
}
