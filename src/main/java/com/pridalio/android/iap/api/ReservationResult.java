/*
 * Read-only view of a reservation reply; the constructor copies fields out of the JSON object and
 * keeps it for toString.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationResult {

    @NonNull
    private final JSONObject json;

    @NonNull
    private final String marketId;

    @NonNull
    private final String marketAppId;

    @NonNull
    private final String paymentSeq;

    @NonNull
    private final String itemSeq;

    @NonNull
    private final String marketItemId;

    @NonNull
    private final String accessToken;

    /**
     * Five keys are required, and getString throws JSONException when one is absent, which
     * HttpIapClient reports as JSON_ERROR_CODE. marketAppId is optional and becomes an empty
     * string when missing.
     */
    ReservationResult(@NonNull JSONObject json) throws JSONException {
        this.json = json;

        marketId = this.json.getString("marketId");
        // This is the only optString call, so a reply without marketAppId still parses.
        marketAppId = this.json.optString("marketAppId");
        paymentSeq = this.json.getString("paymentSeq");
        itemSeq = this.json.getString("itemSeq");
        marketItemId = this.json.getString("marketItemId");
        accessToken = this.json.getString("accessToken");
    }

    @NonNull
    public String getMarketId() {
        return marketId;
    }

    @Nullable
    public String getMarketAppId() {
        return marketAppId;
    }

    @NonNull
    public String getPaymentSeq() {
        return paymentSeq;
    }

    @NonNull
    public String getMarketItemId() {
        return marketItemId;
    }

    @NonNull
    public String getItemSeq() {
        return itemSeq;
    }

    @NonNull
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Falls back to the compact JSON form if indenting fails.
     */
    @Override
    public String toString() {
        try {
            return json.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
