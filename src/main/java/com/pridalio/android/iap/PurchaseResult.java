/*
 * Pairs an IapResult with the PurchaseInfo it refers to and prints both as one nested JSON object.
 */
package com.pridalio.android.iap;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseResult {

    private final IapResult result;
    private final PurchaseInfo purchase;

    public PurchaseResult(@NonNull IapResult result, @NonNull PurchaseInfo purchase) {
        this.result = result;
        this.purchase = purchase;
    }

    public IapResult getResult() {
        return result;
    }

    public PurchaseInfo getPurchase() {
        return purchase;
    }

    /**
     * Parses each part's toString output back as JSON; if either part fell back to a non-JSON
     * string, new JSONObject throws and the whole result falls back to Object's default string.
     */
    @Override
    public String toString() {
        String string;
        try {
            JSONObject jsonObject = new JSONObject()
                    .putOpt("result", new JSONObject(result.toString()))
                    .putOpt("purchase", new JSONObject(purchase.toString()));
            string = jsonObject.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            string = super.toString();
        }

        return string;
    }
}
