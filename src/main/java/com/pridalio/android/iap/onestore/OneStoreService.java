/*
 * Implements StoreApi for OneStore using three helpers that the constructor builds once: a
 * BillingApi client, an IapService configured from StoreConfig, and a PurchaseDatabase.
 * consumePurchase runs client setup in two stages, init and then checkAvailable, and reports each
 * outcome through ConsumeCallback; requestLogin wraps authenticate in the same way. Product
 * listing, purchasing and reprocessing each create a fresh flow object that shares these helpers.
 * queryPurchases runs the incomplete-purchase pass first and only then asks IapService for the
 * purchase list, which it delivers on the UI thread.
 */
package com.pridalio.android.iap.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.PurchaseInfo;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.StoreApi;
import com.pridalio.android.iap.StoreConfig;
import com.pridalio.android.iap.api.IapService;
import com.pridalio.android.iap.api.ResultStatus;
import com.pridalio.android.iap.util.ResultFactory;
import com.pridalio.android.iap.util.ThreadUtil;
import com.pridalio.android.iap.onestore.billing.BillingApi;
import com.pridalio.android.iap.onestore.billing.model.ErrorDetail;
import com.pridalio.android.iap.onestore.database.PurchaseDatabase;
import com.pridalio.android.iap.onestore.logger.LogReporter;

import java.util.ArrayList;
import java.util.List;

public class OneStoreService implements StoreApi {

    /**
     * Default tag for this class.
     */
    public final static String TAG = "OneStoreService";

    static final String CURRENCY_CODE = "KRW";

    private final StoreConfig config;
    private final BillingApi oneStoreClient;
    private final IapService mobillApi;
    private PurchaseDatabase purchaseStore;

    /**
     * Only the application context is handed on, so the long-lived client, database and log
     * reporter do not keep the caller's Activity alive.
     */
    public OneStoreService(@NonNull Context context, @NonNull StoreConfig config) {
        this.config = config;

        this.mobillApi = new IapService.Builder()
                .setAppSeq(this.config.getAppSequence())
                .setStoreCode(this.config.getStoreCode())
                .setServiceZone(this.config.getServiceZone())
                .build();

        this.oneStoreClient = BillingApi.builder(context.getApplicationContext())
                .build();
        this.purchaseStore = new PurchaseDatabase(context.getApplicationContext());
        LogReporter.initialize(context.getApplicationContext());
    }

    @Override
    public void consumePurchase(@NonNull final ConsumeCallback consumeCallback) {
        // Second stage, which runs only after init succeeds. It maps an update request and a login
        // request to their own codes and messages; any other error keeps the generic
        // initialization code and is logged.
        final BillingApi.InitListener initListener = new BillingApi.InitListener() {
            @Override
            public void onResult(@NonNull ErrorDetail error) {
                if (error.isError()) {
                    int code = InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode();
                    String message = "Billing is not supported.";

                    switch (error) {
                        case RESULT_NEED_UPDATE:
                            code = InAppExceptionType.INAPP_ONESTORE_NEED_UPDATE.getErrorCode();
                            message = InAppExceptionType.INAPP_ONESTORE_NEED_UPDATE.getMessage();
                            break;
                        case RESULT_NEED_LOGIN:
                            code = InAppExceptionType.INAPP_ONESTORE_NEED_LOGIN.getErrorCode();
                            message = InAppExceptionType.INAPP_ONESTORE_NEED_LOGIN.getMessage();
                            break;
                        // Only this branch logs; update and login errors go back to the caller
                        // without a log entry.
                        default:
                            LogReporter.logOneStoreError(TAG, code, message, error, config);
                            break;
                    }

                    consumeCallback.onConsumed(ResultFactory.createResult(code, message, error));
                } else {
                    consumeCallback.onConsumed(ResultFactory.createResult(0, "OneStore setup successful."));
                }
            }
        };
        // First stage: a failure ends the sequence with either the update-specific code or the
        // generic initialization code, and success moves on to checkAvailable, so each path
        // finishes in a single onConsumed call.
        BillingApi.InitCallback initCallback = new BillingApi.InitCallback() {
            @Override
            public void onResult(@NonNull ErrorDetail error) {
                if (error.isError()) {
                    int code = InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode();
                    String message = "OneStore setup failed.";

                    switch (error) {
                        case RESULT_NEED_UPDATE:
                            code = InAppExceptionType.INAPP_ONESTORE_NEED_UPDATE.getErrorCode();
                            message = InAppExceptionType.INAPP_ONESTORE_NEED_UPDATE.getMessage();
                            break;
                        default:
                            LogReporter.logOneStoreError(TAG, code, message, error, config);
                            break;
                    }

                    consumeCallback.onConsumed(ResultFactory.createResult(code, message, error));
                } else {
                    oneStoreClient.checkAvailable(initListener);
                }
            }
        };

        // Starts the chain; nothing is reported until the client calls initCallback.
        oneStoreClient.init(initCallback);
    }

    @Override
    public void dispose() {
        // Releases only the billing client; the IapService and the database are not touched.
        oneStoreClient.release();
    }

    @Override
    public void connect(@NonNull Activity activity) {
        // connect only asks the client to show its update screen over the given Activity.
        oneStoreClient.showUpdate(activity);
    }

    @Override
    public void requestLogin(@NonNull Activity activity, int requestCode, @NonNull final ResultCallback callback) {
        // A cancel maps to USER_CANCEL; every other error becomes the generic initialization code
        // with a fixed message, and unlike setup errors none of these are logged.
        oneStoreClient.authenticate(activity, requestCode, new BillingApi.AuthCallback() {
            @Override
            public void onResult(@NonNull ErrorDetail error) {
                if (error.isError()) {
                    int code;
                    String message;

                    switch (error) {
                        case RESULT_USER_CANCELED:
                            code = InAppExceptionType.USER_CANCEL.getErrorCode();
                            message = InAppExceptionType.USER_CANCEL.getMessage();
                            break;
                        default:
                            code = InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode();
                            message = "OneStore login failed.";
                            break;
                    }

                    callback.onResult(ResultFactory.createResult(code, message, error));
                } else {
                    callback.onResult(ResultFactory.createResult(0, "OneStore login successful."));
                }
            }
        });
    }

    @Override
    public void queryProducts(@NonNull ProductListCallback productListCallback) {
        // Each call gets a new flow, so separate queries share nothing but the helpers passed in.
        new ProductDetailsFlow(config, mobillApi, oneStoreClient)
                .start(productListCallback);
    }

    @Override
    public void requestPurchase(@NonNull Activity activity, @NonNull String productId, @NonNull String developerPayload,
                                int requestCode, @NonNull PurchaseCallback purchaseCallback) {
        new PurchaseFlow(config, mobillApi, oneStoreClient, purchaseStore)
                .start(activity, productId, developerPayload, requestCode, purchaseCallback);
    }

    @Override
    public void queryIncompletePurchases(@NonNull String developerPayload,
                                         @NonNull IncompletePurchasesCallback incompletePurchasesCallback) {
        // Like requestPurchase, this shares purchaseStore with the flow so that it can work on
        // stored purchase records.
        new ReprocessPurchasesFlow(config, mobillApi, oneStoreClient, purchaseStore)
                .start(developerPayload, incompletePurchasesCallback);
    }

    @Override
    public void queryPurchases(@NonNull final String accountId, @NonNull final PurchaseListCallback callback) {
        // Built first but used only after the incomplete-purchase pass. Both outcomes are posted
        // through ThreadUtil.runOnUiThread, so the caller's callback never depends on which thread
        // IapService replies on.
        final IapService.PurchasesCallback purchasesCallback =
                new IapService.PurchasesCallback() {
                    @Override
                    public void onComplete(@NonNull final ResultStatus status,
                                           @Nullable final List<com.pridalio.android.iap.api.PurchaseInfo> purchases) {
                        if (status.isError()) {
                            // A server failure gives MOBILL_RESPONSE_ON_FAILED with a null list,
                            // not an empty one.
                            final int errorCode = InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode();
                            ThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onPurchaseList(
                                            ResultFactory.createResult(errorCode, "Failed to query purchases.", status), null);
                                }
                            });
                        } else {
                            // Final so the Runnable can capture it; a null server list leaves it
                            // empty, so success never passes null.
                            final List<PurchaseInfo> purchaseList = new ArrayList<>();
                            if (purchases != null) {
                                for (com.pridalio.android.iap.api.PurchaseInfo purchase : purchases) {
                                    // paymentSeq becomes productSeq and itemSeq becomes productId;
                                    // price, currency and token keep their meaning.
                                    purchaseList.add(
                                            PurchaseInfo.builder()
                                                    .setProductSeq(purchase.getPaymentSeq())
                                                    .setProductId(purchase.getItemSeq())
                                                    .setPrice(purchase.getPrice())
                                                    .setPriceCurrencyCode(purchase.getCurrency())
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build());
                                }
                            }
                            ThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onPurchaseList(ResultFactory.createResult(
                                            0, "Query purchases successful."), purchaseList);
                                }
                            });
                        }
                    }
                };

        // accountId is passed as the developer payload, and the incomplete-purchase result is
        // ignored, so the server query runs whether that pass succeeded or failed.
        queryIncompletePurchases(accountId, new IncompletePurchasesCallback() {
            @Override
            public void onIncompletePurchases(@NonNull IapResult result, @Nullable List<PurchaseResult> purchases) {
                mobillApi.getPurchasesAsync(accountId, purchasesCallback);
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whatever the client reports for this request code; the service adds no handling
        // of its own.
        return oneStoreClient.onActivityResult(requestCode, resultCode, data);
    }

}
