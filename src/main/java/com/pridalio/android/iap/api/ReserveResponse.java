/*
 * Hands the raw response string to ApiResponse and reads the nested "result" object from the JSON
 * it exposes as a ReservationResult; getResult throws JSONException when that key is missing or
 * not an object.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API response whose payload is carried in the "result" object.
 */
class ReserveResponse extends ApiResponse {

    ReserveResponse(@NonNull String response) throws JSONException {
        super(response);
    }

    @NonNull
    ReservationResult getResult() throws JSONException {
        final JSONObject jsonObject = getJson().getJSONObject("result");
        return new ReservationResult(jsonObject);
    }
}
