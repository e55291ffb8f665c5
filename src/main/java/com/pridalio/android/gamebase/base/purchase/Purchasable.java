/*
 * Defines what a purchase module offers the platform: set-up calls, then activity-based requests
 * that answer asynchronously through a typed callback.
 */
package com.pridalio.android.gamebase.base.purchase;

import android.app.Activity;

import com.pridalio.android.gamebase.base.GamebaseException;

import java.util.List;

/**
 * A purchase module of the game platform.
 */
public interface Purchasable {
    /**
     * Each request reports its result through onSuccess or a failure through onError; T is that
     * request's result type, such as one receipt or a list of items.
     */
    interface PurchaseCallback<T> {
        void onSuccess(T result);

        void onError(GamebaseException exception);
    }

    void init();

    void initializePurchase(String zoneType, boolean debugMode, long appId, String storeCode, String userId);

    void requestPurchase(Activity activity, long itemSeq, PurchaseCallback<PurchasableReceipt> callback);

    void requestItemListOfNotConsumed(Activity activity, PurchaseCallback<List<PurchasableReceipt>> callback);

    void requestRetryTransaction(Activity activity, PurchaseCallback<PurchasableRetryTransactionResult> callback);

    void requestItemListPurchasable(Activity activity, PurchaseCallback<List<PurchasableItem>> callback);

    void requestItemListAtIAPConsole(Activity activity, PurchaseCallback<List<PurchasableItem>> callback);

    void requestItemListAtMarketConsole(Activity activity, PurchaseCallback<List<PurchasableItem>> callback);
}
