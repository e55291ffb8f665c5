/*
 * Read-only view of one purchase from a server reply; the constructor copies fields out of the
 * JSON object and keeps it for toString. Instances are also passed back whole into
 * consumePurchase.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {

    @NonNull
    private final JSONObject json;

    @NonNull
    private final String paymentSeq;

    @NonNull
    private final String itemSeq;

    @NonNull
    private final String purchaseToken;

    @Nullable
    private final String price;

    @Nullable
    private final String currency;

    /**
     * The three id and token keys are required, and their absence throws JSONException. Price and
     * currency are optional and become empty strings, not null, when missing.
     */
    PurchaseInfo(@NonNull JSONObject json) throws JSONException {
        this.json = json;

        paymentSeq = this.json.getString("paymentSeq");
        itemSeq = this.json.getString("itemSeq");
        purchaseToken = this.json.getString("purchaseToken");
        price = this.json.optString("price");
        currency = this.json.optString("currency");
    }

    @NonNull
    public String getPaymentSeq() {
        return paymentSeq;
    }

    @NonNull
    public String getItemSeq() {
        return itemSeq;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Nullable
    public String getPrice() {
        return price;
    }

    @Nullable
    public String getCurrency() {
        return currency;
    }

    /**
     * Falls back to compact JSON if indenting fails.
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
