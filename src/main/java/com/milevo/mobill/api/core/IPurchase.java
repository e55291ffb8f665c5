/*
 * Each call returns nothing; its outcome reaches the caller only through the INECallback it is
 * given.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;

import com.milevo.common.INECallback;

/**
 * The purchase calls of a market handler.
 */
interface IPurchase {
    void requestPurchase(Activity activity, INEItem item, INECallback callback);

    void queryIncompletePurchases(Activity activity, INECallback callback);

    void queryItems(Activity activity, INECallback callback);

    void queryTCConsoleItems(Activity activity, INECallback callback);
}
