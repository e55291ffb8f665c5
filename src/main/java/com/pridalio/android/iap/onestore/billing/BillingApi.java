/*
 * Defines the billing operations that the purchase flows use, with the builder returning the
 * OneStoreBilling implementation. Each operation reports an ErrorDetail and, where it has one, a
 * purchase, a purchase list or a product list, which may be null. Authentication and purchase
 * start from an Activity with a request code, the same kind of value that onActivityResult
 * receives.
 */
package com.pridalio.android.iap.onestore.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.onestore.billing.model.ErrorDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStoreProductDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStorePurchase;

import java.util.List;

/**
 * The store's in-app billing as the flows use it. Every callback is delivered on the UI thread.
 */
public abstract class BillingApi {

    /**
     * Only entry point for an instance; the constructor of Builder is private.
     */
    @NonNull
    public static Builder builder(@NonNull Context context) {
        return new Builder(context);
    }

    public static class Builder {
        @NonNull
        private final Context context;

        private Builder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Each call creates a new OneStoreBilling on the stored Context, so repeated builds do not
         * share an instance.
         */
        @NonNull
        public BillingApi build() {
            return new OneStoreBilling(context);
        }
    }

    /** Connects to the store (RESULT_OK or RESULT_NEED_UPDATE). */
    public abstract void init(@NonNull InitCallback callback);

    /** Checks that billing can be used now (e.g. RESULT_NEED_LOGIN when the user is not logged in). */
    public abstract void checkAvailable(@NonNull InitListener listener);

    public abstract void release();

    /**
     * The requestCode is supplied by the caller, so it should not clash with other request codes
     * the host activity uses.
     */
    public abstract void authenticate(@NonNull Activity activity, int requestCode, @NonNull AuthCallback callback);

    public abstract void purchase(@NonNull Activity activity, @NonNull PurchaseParams params, int requestCode,
                                  @NonNull PurchaseListener callback);

    /**
     * productType selects which owned purchases are fetched; on an error result the list may be
     * null, so check the result before reading it.
     */
    public abstract void fetchPurchases(@NonNull String productType, @NonNull PurchaseListCallback callback);

    public abstract void fetchProducts(@NonNull ProductQuery query, @NonNull ProductCallback callback);

    /**
     * Takes a purchase obtained from purchase or fetchPurchases, and hands a purchase back with
     * the result.
     */
    public abstract void consume(@NonNull OneStorePurchase purchase, @NonNull ConsumeListener callback);

    /**
     * Returns a boolean, unlike the other operations, which all answer through callbacks.
     */
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void showUpdate(@NonNull Activity activity);

    public interface InitCallback {
        void onResult(@NonNull ErrorDetail result);
    }

    public interface InitListener {
        void onResult(@NonNull ErrorDetail result);
    }

    public interface AuthCallback {
        void onResult(@NonNull ErrorDetail result);
    }

    /**
     * PurchaseListener and ConsumeListener have the same shape: a result plus a nullable purchase.
     */
    public interface PurchaseListener {
        void onResult(@NonNull ErrorDetail result, @Nullable OneStorePurchase purchase);
    }

    public interface PurchaseListCallback {
        void onResult(@NonNull ErrorDetail result, @Nullable List<OneStorePurchase> purchases);
    }

    /**
     * details is nullable, so a caller tests result.isError() before using the list.
     */
    public interface ProductCallback {
        void onResult(@NonNull ErrorDetail result, @Nullable List<OneStoreProductDetail> details);
    }

    public interface ConsumeListener {
        void onResult(@NonNull ErrorDetail result, @Nullable OneStorePurchase purchase);
    }
}
