/*
 * Builds the list of purchasable products by joining two sources: the items registered on the
 * server, fetched through IapService, and the product details from the OneStore BillingApi. start
 * stores the callback and starts the server query. That query's callback keys the items by market
 * item ID and passes the map to queryProductDetails, which asks the store for those IDs as "inapp"
 * products. Each store detail that has a matching server item becomes a ProductInfo with the
 * server's sequence and name and the store's price. Every outcome, success or either failure, ends
 * in notifyCallback, which hands the result to ThreadUtil.runOnUiThread.
 */
package com.pridalio.android.iap.onestore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.ProductInfo;
import com.pridalio.android.iap.StoreApi;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.StoreConfig;
import com.pridalio.android.iap.api.IapService;
import com.pridalio.android.iap.api.ItemInfo;
import com.pridalio.android.iap.api.ResultStatus;
import com.pridalio.android.iap.util.ResultFactory;
import com.pridalio.android.iap.util.ThreadUtil;
import com.pridalio.android.iap.onestore.billing.BillingApi;
import com.pridalio.android.iap.onestore.billing.ProductQuery;
import com.pridalio.android.iap.onestore.billing.model.ErrorDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStoreProductDetail;
import com.pridalio.android.iap.onestore.logger.LogReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProductDetailsFlow {
    private static final String TAG = "QueryProductDetailsFlow";

    private final StoreConfig appInfo;
    private final IapService mobillApi;
    private final BillingApi oneStoreBilling;

    /**
     * Set by start and null until then; while it is null, notifyCallback drops any result.
     */
    @Nullable
    private StoreApi.ProductListCallback callback;

    ProductDetailsFlow(@NonNull StoreConfig appInfo,
                       @NonNull IapService mobillApi,
                       @NonNull BillingApi oneStoreBilling) {
        this.appInfo = appInfo;
        this.mobillApi = mobillApi;
        this.oneStoreBilling = oneStoreBilling;
    }

    /**
     * A second call replaces the callback, so the results of an earlier query that is still
     * running go to the new callback.
     */
    void start(@NonNull StoreApi.ProductListCallback callback) {
        this.callback = callback;
        queryRegisteredItems();
    }

    private void queryRegisteredItems() {
        IapService.ProductsCallback itemsCallback = new IapService.ProductsCallback() {
            @Override
            public void onComplete(@NonNull ResultStatus responseStatus, @Nullable List<ItemInfo> productList) {
                // A server failure ends the flow before the store is contacted.
                if (responseStatus.isError()) {
                    String message = "Failed to query items registered on the server.";
                    notifyError(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(), message, responseStatus);
                    return;
                }

                // If two items share a market item ID, the later one in the list replaces the
                // earlier one. A null list gives an empty map.
                Map<String, ItemInfo> productItems = new HashMap<>();
                if (productList != null) {
                    for (ItemInfo item : productList) {
                        productItems.put(item.getMarketItemId(), item);
                    }
                }

                queryProductDetails(productItems);
            }
        };
        mobillApi.getProductsAsync(itemsCallback);
    }

    private void queryProductDetails(@NonNull final Map<String, ItemInfo> productItems) {
        List<String> productIds = new ArrayList<>(productItems.keySet());
        // With no registered items, success is reported with an empty list and the billing API is
        // never called.
        if (productIds.isEmpty()) {
            notifySuccess(new ArrayList<ProductInfo>());
            return;
        }

        ProductQuery query = ProductQuery.builder()
                .setProductIds(productIds)
                .setProductType("inapp")
                .build();
        BillingApi.ProductCallback productCallback = new BillingApi.ProductCallback() {
            @Override
            public void onResult(@NonNull ErrorDetail result, @Nullable List<OneStoreProductDetail> details) {
                if (result.isError()) {
                    String message = "Query product details failed.";
                    notifyError(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), message, result);
                    return;
                }

                // The store details form the outer loop, so the result follows the store's order
                // and leaves out registered items that the store did not return.
                List<ProductInfo> productList = new ArrayList<>();
                if (details != null) {
                    for (OneStoreProductDetail detail : details) {
                        ItemInfo item = productItems.get(detail.getProductId());
                        // Skips store products that have no registered item; for example, a detail
                        // for ID "b" is dropped when the map only holds "a".
                        if (item == null) {
                            continue;
                        }

                        ProductInfo product = ProductInfo.builder()
                                .setProductSeq(item.getItemSeq())
                                .setProductId(detail.getProductId())
                                .setProductName(item.getItemName())
                                .setPrice(detail.getPrice())
                                .setPriceCurrencyCode("KRW")
                                .build();
                        productList.add(product);
                    }
                }

                // Also reached with an empty list, when details is null or nothing matches.
                notifySuccess(productList);
            }
        };
        oneStoreBilling.fetchProducts(query, productCallback);
    }

    /**
     * Result code 0 marks success; the error paths use InAppExceptionType codes instead.
     */
    private void notifySuccess(@NonNull List<ProductInfo> products) {
        notifyCallback(ResultFactory.createResult(0, "Query product details successful."), products);
    }

    /**
     * Each overload logs the failure with the reporter method that matches its source,
     * ResultStatus from the server or ErrorDetail from the store, and then delivers a null list.
     */
    private void notifyError(int resultCode, @NonNull String message, @NonNull ResultStatus status) {
        LogReporter.logMobillError(TAG, resultCode, message, status, appInfo);
        notifyCallback(ResultFactory.createResult(resultCode, message, status), null);
    }

    private void notifyError(int resultCode, @NonNull String message, @NonNull ErrorDetail detail) {
        LogReporter.logOneStoreError(TAG, resultCode, message, detail, appInfo);
        notifyCallback(ResultFactory.createResult(resultCode, message, detail), null);
    }

    private void notifyCallback(@NonNull final IapResult result, @Nullable final List<ProductInfo> products) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback field is read when the runnable runs, not when it is queued.
                if (callback != null) {
                    callback.onProductList(result, products);
                }
            }
        });
    }
}
