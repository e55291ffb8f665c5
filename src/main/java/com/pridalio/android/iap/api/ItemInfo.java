/*
 * Read-only view of one item entry from the item list reply; the constructor copies named fields
 * out of the JSON object and keeps that object for toString.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfo {

    @NonNull
    private final JSONObject json;

    @NonNull
    private final String appName;

    @NonNull
    private final String marketId;

    @NonNull
    private final String itemSeq;

    @NonNull
    private final String itemName;

    @NonNull
    private final String marketItemId;

    @Nullable
    private String usingStatus;

    @Nullable
    private String registeredAt;

    /**
     * getString throws JSONException when any of the five required keys is missing, which makes
     * ItemListResponse.getItems fail as a whole. The two optional keys use optString and become
     * empty strings, not null, when absent.
     */
    ItemInfo(@NonNull JSONObject json) throws JSONException {
        this.json = json;

        appName = this.json.getString("appName");
        marketId = this.json.getString("marketId");
        itemSeq = this.json.getString("itemSeq");
        itemName = this.json.getString("itemName");
        marketItemId = this.json.getString("marketItemId");
        usingStatus = this.json.optString("usingStatus");
        // The registration value is read from the "regYmdt" key.
        registeredAt = this.json.optString("regYmdt");
    }

    @NonNull
    public String getAppName() {
        return appName;
    }

    @NonNull
    public String getMarketId() {
        return marketId;
    }

    @NonNull
    public String getItemSeq() {
        return itemSeq;
    }

    @NonNull
    public String getItemName() {
        return itemName;
    }

    @NonNull
    public String getMarketItemId() {
        return marketItemId;
    }

    public String getUsingStatus() {
        return usingStatus;
    }

    public String getRegisteredAt() {
        return registeredAt;
    }

    /**
     * Prints the stored JSON indented by 2, falling back to the compact form.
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
