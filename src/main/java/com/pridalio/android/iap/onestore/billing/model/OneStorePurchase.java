package com.pridalio.android.iap.onestore.billing.model;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its purchase JSON (the receipt) and the store's signature of it.
 */
public class OneStorePurchase {
    @NonNull
    private final String purchaseData;
    @NonNull
    private final String signature;
    @NonNull
    private final JSONObject json;

    /**
     * The data is parsed once, here, so malformed purchase data fails at construction and not in
     * the getters.
     */
    public OneStorePurchase(@NonNull String purchaseData, @NonNull String signature) throws JSONException {
        this.purchaseData = purchaseData;
        this.signature = signature;
        this.json = new JSONObject(purchaseData);
    }

    public String getOrderId() {
        // All field getters read the parsed copy and yield "" for a missing field.
        return json.optString("orderId");
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * The purchase JSON as the store gave it; the receipt sent for verification.
     */
    @NonNull
    public String getPurchaseData() {
        return purchaseData;
    }

    @NonNull
    public String getPurchaseJson() {
        // Returns the same string as getPurchaseData.
        return purchaseData;
    }

    @NonNull
    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // The raw purchase data, without the signature.
        return purchaseData;
    }
}
