/*
 * Turns a purchase list reply, passed as JSON text to the ApiResponse base, into a list of
 * PurchaseInfo objects.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PurchaseListResponse extends ApiResponse {

    PurchaseListResponse(@NonNull String json) throws JSONException {
        super(json);
    }

    /**
     * Throws JSONException when "result" is absent or not an object. Entries of "purchaseList"
     * that are not objects are skipped, so [{...}, 5, null] gives one PurchaseInfo.
     */
    @NonNull
    List<PurchaseInfo> getPurchases() throws JSONException {
        // Read like ItemListResponse: "result" is required, a missing "purchaseList" is empty.
        JSONObject resultObj = getJson().getJSONObject("result");
        List<PurchaseInfo> purchases = new ArrayList<>();
        JSONArray purchasesArr = resultObj.optJSONArray("purchaseList");

        if (purchasesArr != null) {
            for (int i = 0; i < purchasesArr.length(); i++) {
                JSONObject purchaseObj = purchasesArr.optJSONObject(i);

                if (purchaseObj != null) {
                    purchases.add(new PurchaseInfo(purchaseObj));
                }
            }
        }

        return purchases;
    }
}
