/*
 * Wraps the store's product JSON, reads the product id and price from it, and gives the JSON text
 * back from toString.
 */
package com.pridalio.android.iap.onestore.billing.model;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store reports them (product id and price).
 */
public class OneStoreProductDetail {
    @NonNull
    private final JSONObject json;

    public OneStoreProductDetail(@NonNull String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    /**
     * The price comes back as text, and an empty string when the field is absent.
     */
    public String getPrice() {
        return json.optString("price");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
