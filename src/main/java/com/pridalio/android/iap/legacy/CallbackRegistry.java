/*
 * Keeps at most one result callback and one purchase callback in a single static instance, so an
 * activity can fetch what the adapter set before starting it; a later set replaces the earlier
 * callback.
 */
package com.pridalio.android.iap.legacy;

import android.support.annotation.Nullable;

import com.pridalio.android.iap.StoreApi;

/**
 * Hands the adapter's callbacks to the activities it starts (login and purchase), process-wide.
 */
class CallbackRegistry {
    private static final CallbackRegistry instance = new CallbackRegistry();

    @Nullable
    private StoreApi.ResultCallback resultCallback;
    @Nullable
    private StoreApi.PurchaseCallback purchaseCallback;

    static CallbackRegistry getInstance() {
        return instance;
    }

    /**
     * Synchronized, like each accessor, so a set on one thread is seen by a get on another;
     * passing null clears the slot.
     */
    synchronized void setResultCallback(@Nullable StoreApi.ResultCallback callback) {
        this.resultCallback = callback;
    }

    @Nullable
    synchronized StoreApi.ResultCallback getResultCallback() {
        return resultCallback;
    }

    synchronized void setPurchaseCallback(@Nullable StoreApi.PurchaseCallback callback) {
        this.purchaseCallback = callback;
    }

    @Nullable
    synchronized StoreApi.PurchaseCallback getPurchaseCallback() {
        return purchaseCallback;
    }
}
