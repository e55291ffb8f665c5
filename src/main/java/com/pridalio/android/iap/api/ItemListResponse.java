/*
 * Reply to ItemListRequest, whose items sit under result.itemList.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ItemListResponse extends ApiResponse {

    ItemListResponse(@NonNull String json) throws JSONException {
        super(json);
    }

    /**
     * A missing "result" throws JSONException, and a missing itemList gives an empty list.
     * Non-object entries are skipped, and an entry without a required ItemInfo field throws and
     * discards the whole list.
     */
    @NonNull
    List<ItemInfo> getItems() throws JSONException {
        JSONObject resultObj = getJson().getJSONObject("result");
        List<ItemInfo> items = new ArrayList<>();
        JSONArray itemsArr = resultObj.optJSONArray("itemList");

        if (itemsArr != null) {
            for (int i = 0; i < itemsArr.length(); i++) {
                JSONObject itemObj = itemsArr.optJSONObject(i);

                if (itemObj != null) {
                    items.add(new ItemInfo(itemObj));
                }
            }
        }

        return items;
    }
}
