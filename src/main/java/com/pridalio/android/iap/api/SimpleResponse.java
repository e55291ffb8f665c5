/*
 * Wraps a response whose parsing is left entirely to ApiResponse; it adds no fields or accessors.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;

import org.json.JSONException;

public class SimpleResponse extends ApiResponse {

    SimpleResponse(@NonNull String response) throws JSONException {
        super(response);
    }
}
