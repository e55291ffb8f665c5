package com.milevo.mobill.api.core;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.milevo.common.INECallback;

import org.json.JSONArray;

/**
 * The store queries of a market handler, run after the server's item list is known.
 */
interface InAppPurchaseAPIHandler {
    /**
     * items is the server's item list; store details are looked up for it.
     */
    void queryItemDetails(Activity activity, JSONArray items, INECallback callback);

    /**
     * queryItemsResult is the server's item-list answer.
     */
    void processesIncompletePurchases(Activity activity, INECallback callback, JsonElement queryItemsResult);
}
