/*
 * Declares the store operations a backend must provide, each reporting through a one-method
 * callback that receives a non-null IapResult and, where relevant, a nullable payload such as
 * products or purchases. StoreFactory returns an implementation of it.
 */
package com.pridalio.android.iap;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.List;

public interface StoreApi {

    /**
     * IAP Result Callback
     */
    interface ResultCallback {
        void onResult(@NonNull IapResult result);
    }

    /**
     * Purchase List Callback
     */
    interface PurchaseListCallback {
        void onPurchaseList(@NonNull IapResult result, @Nullable List<PurchaseInfo> purchases);
    }

    /**
     * Product List Callback
     */
    interface ProductListCallback {
        void onProductList(@NonNull IapResult result, @Nullable List<ProductInfo> productList);
    }

    /**
     * IAP Purchase Callback
     */
    interface PurchaseCallback {
        void onPurchase(@NonNull IapResult result, @Nullable PurchaseInfo purchaseInfo);
    }

    /**
     * IAP Consume Callback
     */
    interface ConsumeCallback {
        void onConsumed(@NonNull IapResult result);
    }
    /**
     * IAP Incomplete purchases Callback
     */
    interface IncompletePurchasesCallback {
        void onIncompletePurchases(@NonNull IapResult result, @Nullable List<PurchaseResult> purchases);
    }

    void connect(@NonNull Activity activity);

    void dispose();

    void requestLogin(@NonNull Activity activity, int requestCode, @NonNull ResultCallback callback);

    /**
     * Identifies the product by its sequence string, the same field carried by ProductInfo and
     * PurchaseInfo, plus a developer data string and a quantity.
     */
    void requestPurchase(@NonNull Activity activity,
                         @NonNull String productSeq,
                         @NonNull String developerData,
                         int quantity,
                         @NonNull PurchaseCallback callback);

    void queryProducts(@NonNull ProductListCallback callback);

    void consumePurchase(@NonNull ConsumeCallback callback);

    /**
     * Sets up the store connection: the same as {@link #consumePurchase(ConsumeCallback)}.
     */
    default void connect(@NonNull ConsumeCallback callback) {
        consumePurchase(callback);
    }

    void queryPurchases(@NonNull String productType, @NonNull PurchaseListCallback callback);

    /**
     * Answers with a list of PurchaseResult, so each incomplete purchase carries its own IapResult
     * besides the overall one.
     */
    void queryIncompletePurchases(@NonNull String developerData, @NonNull IncompletePurchasesCallback callback);

    @UiThread
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
