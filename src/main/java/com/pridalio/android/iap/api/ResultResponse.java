/*
 * Reads the response's "result" object as a PurchaseInfo; getResult throws JSONException when the
 * response has no such object.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class ResultResponse extends ApiResponse {

    ResultResponse(@NonNull String response) throws JSONException {
        super(response);
    }

    @NonNull
    PurchaseInfo getResult() throws JSONException {
        JSONObject resultJson = this.getJson().getJSONObject("result");
        return new PurchaseInfo(resultJson);
    }
}
