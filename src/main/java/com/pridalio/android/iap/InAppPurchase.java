/*
 * Declares the purchase API that a game calls. Setup methods register the user, app, market and
 * server phase. Request methods take an Activity and report through one of four callback types,
 * each pairing its payload with an InAppPurchaseException.
 */
package com.pridalio.android.iap;

import android.app.Activity;

import com.milevo.mobill.api.core.InAppServer;
import com.pridalio.android.iap.exception.InAppPurchaseException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The in-app purchase API of the SDK. Each call answers once, with a result or an exception.
 */
public interface InAppPurchase {
    interface PurchaseCallback {
        void onCallback(JSONObject purchase, InAppPurchaseException exception);
    }

    interface PurchaseListCallback {
        void onCallback(JSONArray purchases, InAppPurchaseException exception);
    }

    interface ItemListCallback {
        void onCallback(JSONArray items, InAppPurchaseException exception);
    }

    interface IncompletePurchasesCallback {
        void onCallback(JSONObject result, InAppPurchaseException exception);
    }

    void registerUserId(String userId);

    void registerAppId(long appId);

    void registerMarketId(String marketId);

    void registerServerPhase(InAppServer serverPhase);

    void setDebugMode(boolean debug);

    /**
     * Takes a currency and price along with the item id; the overload below takes only the item
     * id.
     */
    void requestPurchase(Activity activity, long itemId, String currency, float price, PurchaseCallback callback);

    void requestPurchase(Activity activity, long itemId, PurchaseCallback callback);

    void queryPurchases(Activity activity, PurchaseListCallback callback);

    void queryItems(Activity activity, ItemListCallback callback);

    void queryTCConsoleItems(Activity activity, ItemListCallback callback);

    /**
     * Its callback gets a single JSONObject rather than a JSONArray, unlike the query methods
     * above.
     */
    void processesIncompletePurchases(Activity activity, IncompletePurchasesCallback callback);
}
