/*
 * Adapts a BillingClient to the BillingApi operations: connecting, checking the service,
 * authenticating, purchasing, fetching purchases and product details, and consuming. Each request
 * operation goes through ensureConnected, which runs on the UI thread and either reuses the
 * current connection or reconnects. A connection failure goes straight back to the caller as its
 * ErrorDetail; otherwise the matching client request starts. Each request's client callback turns
 * its five outcomes into one ErrorDetail plus an optional result. Purchase and authentication save
 * the caller's listener and request code so that onActivityResult can route the host activity's
 * result back to them.
 */
package com.pridalio.android.iap.onestore.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.pridalio.android.iap.util.ThreadUtil;
import com.pridalio.android.iap.onestore.billing.client.BillingClient;
import com.pridalio.android.iap.onestore.billing.model.ErrorDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStoreProductDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStorePurchase;
import com.pridalio.android.iap.onestore.billing.ui.UpdateDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of OneStore In-app Billing.
 */
class OneStoreBilling extends BillingApi {
    /**
     * Passed as the first argument to every BillingClient request made here, so all calls share
     * this value.
     */
    private static final int API_VERSION = 5;

    /**
     * Created once in the constructor and not reassigned elsewhere; every connection, query and
     * flow goes through it.
     */
    @NonNull
    private BillingClient billingClient;

    /**
     * Listener for the purchase in progress, set by startPurchase and cleared by onActivityResult
     * when the flow ends with a non-OK result code.
     */
    @Nullable
    private PurchaseListener purchaseListener;

    /**
     * Request code of the last started purchase, compared in onActivityResult; it stays 0 until a
     * purchase starts.
     */
    private int purchaseRequestCode;

    /**
     * True from the connection listener's onConnected until onDisconnected or release;
     * ensureConnected reads it to decide whether to reconnect.
     */
    private boolean connected;

    /**
     * Listener for the authentication in progress, set by startAuthentication and cleared by
     * onActivityResult on a non-OK result code.
     */
    @Nullable
    private AuthCallback authListener;

    /**
     * Request code of the last started authentication, compared in onActivityResult only after the
     * purchase code fails to match.
     */
    private int authRequestCode;

    /**
     * Creates a {@link OneStoreBilling} instance.
     *
     * @param context The {@link Context} passed to the billing client. This value must not be null.
     */
    OneStoreBilling(@NonNull Context context) {
        // No connection is opened here; init or the first call through ensureConnected connects.
        billingClient = new BillingClient(context);
    }

    /**
     * Returns the state of connection to the OneStore In-app Billing.
     *
     * @return The state of connection.
     */
    private boolean isConnected() {
        return connected;
    }

    @Override
    public void init(@NonNull final InitCallback callback) {
        // Unlike ensureConnected, this always reconnects, because connect releases any existing
        // connection first. It is posted to the UI thread because connect is marked @UiThread.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Connect to OneStore Billing.
                connect(new ConnectCallback() {
                    @Override
                    public void onResult(@NonNull ErrorDetail result) {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * The callback receives RESULT_OK on connection or RESULT_NEED_UPDATE when an update is
     * required. A disconnect only clears the flag and does not call the callback.
     */
    @UiThread
    private void connect(@NonNull final ConnectCallback callback) {
        // Prepare a connection listener.
        BillingClient.ConnectionListener connectionListener = new BillingClient.ConnectionListener() {
            @Override
            public void onConnected() {
                // The flag is set before the callback runs, so code that reacts to RESULT_OK
                // already sees the client as connected.
                connected = true;
                callback.onResult(ErrorDetail.RESULT_OK);
            }

            @Override
            public void onDisconnected() {
                connected = false;
            }

            @Override
            public void onUpdateRequired() {
                callback.onResult(ErrorDetail.RESULT_NEED_UPDATE);
            }
        };

        // If there was previously a connection to OneStore Billing, release it first.
        release();

        // Start connecting to OneStore Billing.
        billingClient.connect(connectionListener);
    }

    @Override
    public void release() {
        // The flag is cleared directly here, so the next ensureConnected reconnects without
        // waiting for onDisconnected.
        billingClient.disconnect();
        connected = false;
    }

    @Override
    public void checkAvailable(@NonNull final InitListener listener) {
        // A connection failure reaches the listener unchanged; only a ready connection goes on to
        // the service check.
        ensureConnected(new ReadyCallback() {
            @Override
            public void onResult(@NonNull ErrorDetail e) {
                if (e.isFailure()) {
                    listener.onResult(e);
                } else {
                    checkServiceAvailable(listener);
                }
            }
        });
    }

    /**
     * Each client outcome maps to exactly one listener call. Success gives RESULT_OK, an error
     * passes its own ErrorDetail, and service-unavailable, security and update cases map to their
     * matching constants. The request methods below repeat this mapping.
     */
    private void checkServiceAvailable(@NonNull final InitListener listener) {
        BillingClient.ResultCallback checkListener = new BillingClient.ResultCallback() {
            @Override
            public void onSuccess() {
                listener.onResult(ErrorDetail.RESULT_OK);
            }

            @Override
            public void onError(@NonNull ErrorDetail e) {
                listener.onResult(e);
            }

            @Override
            public void onServiceUnavailable() {
                listener.onResult(ErrorDetail.RESULT_SERVICE_UNAVAILABLE);
            }

            @Override
            public void onSecurityError() {
                listener.onResult(ErrorDetail.RESULT_SECURITY_ERROR);
            }

            @Override
            public void onNeedUpdate() {
                listener.onResult(ErrorDetail.RESULT_NEED_UPDATE);
            }
        };
        // The check result arrives asynchronously through checkListener, not as a return value.
        billingClient.checkServiceAvailable(API_VERSION, checkListener);
    }

    @Override
    public void authenticate(@NonNull final Activity activity, final int requestCode, @NonNull final AuthCallback callback) {
        // Connection errors go to the callback directly; otherwise the authentication flow starts
        // with the same activity and request code.
        ensureConnected(new ReadyCallback() {
            @Override
            public void onResult(@NonNull ErrorDetail e) {
                if (e.isFailure()) {
                    callback.onResult(e);
                } else {
                    startAuthentication(activity, requestCode, callback);
                }
            }
        });
    }

    /**
     * Outcomes reported through the client callback use the shared mapping. A user cancel arrives
     * separately, through onActivityResult and the saved listener.
     */
    private void startAuthentication(@NonNull Activity activity, final int requestCode,
                                     @NonNull final AuthCallback callback) {
        BillingClient.AuthenticationCallback authListener = new BillingClient.AuthenticationCallback() {
            @Override
            public void onSuccess() {
                callback.onResult(ErrorDetail.RESULT_OK);
            }

            @Override
            public void onError(@NonNull ErrorDetail e) {
                callback.onResult(e);
            }

            @Override
            public void onServiceUnavailable() {
                callback.onResult(ErrorDetail.RESULT_SERVICE_UNAVAILABLE);
            }

            @Override
            public void onSecurityError() {
                callback.onResult(ErrorDetail.RESULT_SECURITY_ERROR);
            }

            @Override
            public void onNeedUpdate() {
                callback.onResult(ErrorDetail.RESULT_NEED_UPDATE);
            }
        };

        /*
         * Save the auth listener. This listener is notified when the auth flow is canceled
         * through the activity result.
         */
        this.authListener = callback;
        // The code is stored with the listener so onActivityResult can tell an auth result from a
        // purchase result. The purchase code is checked first, so if both share a code and a
        // purchase listener is set, the purchase branch wins.
        this.authRequestCode = requestCode;

        // Start authenticating through OneStore Billing Client.
        billingClient.startAuthentication(API_VERSION, activity, requestCode, authListener);
    }

    @Override
    public void purchase(@NonNull final Activity activity, @NonNull final PurchaseParams params,
                         final int requestCode, @NonNull final PurchaseListener callback) {
        // On connection failure the listener receives the error with a null purchase.
        ensureConnected(new ReadyCallback() {
            @Override
            public void onResult(@NonNull ErrorDetail e) {
                if (e.isFailure()) {
                    callback.onResult(e, null);
                } else {
                    startPurchase(activity, params, requestCode, callback);
                }
            }
        });
    }

    private void startPurchase(@NonNull Activity activity, @NonNull PurchaseParams params,
                               final int requestCode, @NonNull final PurchaseListener callback) {
        // On success the purchase from the client is forwarded with RESULT_OK; every failure
        // outcome pairs its ErrorDetail with a null purchase.
        BillingClient.PurchaseCallback purchaseListener = new BillingClient.PurchaseCallback() {
            @Override
            public void onSuccess(@NonNull OneStorePurchase purchase) {
                callback.onResult(ErrorDetail.RESULT_OK, purchase);
            }

            @Override
            public void onError(@NonNull ErrorDetail e) {
                callback.onResult(e, null);
            }

            @Override
            public void onServiceUnavailable() {
                callback.onResult(ErrorDetail.RESULT_SERVICE_UNAVAILABLE, null);
            }

            @Override
            public void onSecurityError() {
                callback.onResult(ErrorDetail.RESULT_SECURITY_ERROR, null);
            }

            @Override
            public void onNeedUpdate() {
                callback.onResult(ErrorDetail.RESULT_NEED_UPDATE, null);
            }
        };

        /*
         * Save the purchase listener. This listener is notified when the purchase is canceled
         * through the activity result.
         */
        this.purchaseListener = callback;
        // This must be set before the flow launches, so that onActivityResult can match the
        // returned request code.
        this.purchaseRequestCode = requestCode;

        // The user hash code is left empty.
        String userHashCode = "";

        // Prepare developer payload with the provided value.
        String developerPayload = "";
        // A null payload from params is replaced before the call, so the client never receives
        // null for it.
        if (params.getDeveloperPayload() != null) {
            developerPayload = params.getDeveloperPayload();
        }

        // Start purchasing through OneStore Billing Client.
        billingClient.launchPurchaseFlow(API_VERSION, activity, requestCode, params.getProductId(),
                userHashCode, params.getProductType(), developerPayload, "", false, purchaseListener);
    }

    @Override
    public void fetchPurchases(@NonNull final String productType, @NonNull final PurchaseListCallback callback) {
        ensureConnected(new ReadyCallback() {
            @Override
            public void onResult(@NonNull ErrorDetail e) {
                if (e.isFailure()) {
                    callback.onResult(e, null);
                } else {
                    queryPurchases(productType, callback);
                }
            }
        });
    }

    /**
     * Only the purchase list is forwarded. The continuation token from onSuccess is not passed on
     * to the caller.
     */
    private void queryPurchases(@NonNull String productType, @NonNull final PurchaseListCallback callback) {
        BillingClient.PurchasesCallback queryListener = new BillingClient.PurchasesCallback() {
            @Override
            public void onSuccess(@NonNull List<OneStorePurchase> purchases,
                                  @NonNull String continuationToken) {
                callback.onResult(ErrorDetail.RESULT_OK, purchases);
            }

            @Override
            public void onError(@NonNull ErrorDetail e) {
                callback.onResult(e, null);
            }

            @Override
            public void onServiceUnavailable() {
                callback.onResult(ErrorDetail.RESULT_SERVICE_UNAVAILABLE, null);
            }

            @Override
            public void onSecurityError() {
                callback.onResult(ErrorDetail.RESULT_SECURITY_ERROR, null);
            }

            @Override
            public void onNeedUpdate() {
                callback.onResult(ErrorDetail.RESULT_NEED_UPDATE, null);
            }
        };
        // The product type is passed through as given by the caller.
        billingClient.queryPurchases(API_VERSION, productType, queryListener);
    }


    @Override
    public void fetchProducts(@NonNull final ProductQuery query, @NonNull final ProductCallback callback) {
        ensureConnected(new ReadyCallback() {
            @Override
            public void onResult(@NonNull ErrorDetail e) {
                if (e.isFailure()) {
                    callback.onResult(e, null);
                } else {
                    queryProductDetails(query, callback);
                }
            }
        });
    }

    /**
     * Uses the same outcome mapping; on success the client's product detail list is forwarded
     * unchanged with RESULT_OK.
     */
    private void queryProductDetails(@NonNull ProductQuery query, @NonNull final ProductCallback callback) {
        BillingClient.ProductDetailsCallback queryListener = new BillingClient.ProductDetailsCallback() {
            @Override
            public void onSuccess(@NonNull List<OneStoreProductDetail> productDetails) {
                callback.onResult(ErrorDetail.RESULT_OK, productDetails);
            }

            @Override
            public void onError(@NonNull ErrorDetail e) {
                callback.onResult(e, null);
            }

            @Override
            public void onServiceUnavailable() {
                callback.onResult(ErrorDetail.RESULT_SERVICE_UNAVAILABLE, null);
            }

            @Override
            public void onSecurityError() {
                callback.onResult(ErrorDetail.RESULT_SECURITY_ERROR, null);
            }

            @Override
            public void onNeedUpdate() {
                callback.onResult(ErrorDetail.RESULT_NEED_UPDATE, null);
            }
        };
        // Copying into a new ArrayList gives the client its own list. A null ID list would throw
        // here, which ProductQuery.build rules out.
        List<String> productIds = new ArrayList<String>(query.getProductIds());
        billingClient.queryProductDetails(API_VERSION, productIds, query.getProductType(), queryListener);
    }

    /**
     * On success the listener receives the purchase the client reports back from the consume call.
     */
    @Override
    public void consume(@NonNull final OneStorePurchase purchase, @NonNull final ConsumeListener callback) {
        ensureConnected(new ReadyCallback() {
            @Override
            public void onResult(@NonNull ErrorDetail e) {
                if (e.isFailure()) {
                    callback.onResult(e, null);
                } else {
                    queryPurchase(purchase, callback);
                }
            }
        });
    }

    /**
     * Despite its name, this sends a consume request for the purchase and forwards the client's
     * result.
     */
    private void queryPurchase(@NonNull OneStorePurchase purchase, @NonNull final ConsumeListener callback) {
        BillingClient.PurchaseQueryCallback queryListener = new BillingClient.PurchaseQueryCallback() {
            @Override
            public void onSuccess(@NonNull OneStorePurchase purchase) {
                callback.onResult(ErrorDetail.RESULT_OK, purchase);
            }

            @Override
            public void onError(@NonNull ErrorDetail e) {
                callback.onResult(e, null);
            }

            @Override
            public void onServiceUnavailable() {
                callback.onResult(ErrorDetail.RESULT_SERVICE_UNAVAILABLE, null);
            }

            @Override
            public void onSecurityError() {
                callback.onResult(ErrorDetail.RESULT_SECURITY_ERROR, null);
            }

            @Override
            public void onNeedUpdate() {
                callback.onResult(ErrorDetail.RESULT_NEED_UPDATE, null);
            }
        };
        // The consume result arrives asynchronously through queryListener.
        billingClient.consume(API_VERSION, purchase, queryListener);
    }

    /**
     * Example: with purchaseRequestCode 1001 and a live purchase listener, RESULT_OK hands the
     * data to handlePurchaseResult and returns its boolean. RESULT_CANCELED tells the listener
     * RESULT_USER_CANCELED with a null purchase and then clears it. Any other result code clears
     * the listener without notifying it. A request code that matches neither saved code returns
     * false.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Starts as true and is overwritten only by the client's handle result or by the unmatched
        // branch.
        boolean handled = true;

        // The null check stops a leftover request code from matching after its listener has been
        // cleared.
        if (requestCode == purchaseRequestCode && purchaseListener != null) {
            if (resultCode == Activity.RESULT_OK) {
                // The purchase procedure is done without cancelation.
                handled = billingClient.handlePurchaseResult(data);
            } else {
                // Only an explicit cancel notifies the listener; other non-OK codes just clear it.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // The purchase procedure is canceled by the user.
                    purchaseListener.onResult(ErrorDetail.RESULT_USER_CANCELED, null);
                }

                /*
                 * The purchase procedure is done. Since the purchase is done, the purchase listener
                 * should be released.
                 */
                purchaseListener = null;
            }
        } else if (requestCode == authRequestCode && authListener != null) {
            // Same routing as the purchase branch, but handleAuthResult receives the data.
            if (resultCode == Activity.RESULT_OK) {
                // The authentication procedure is done without cancelation.
                handled = billingClient.handleAuthResult(data);
            } else {
                // The auth listener is told RESULT_USER_CANCELED only on an explicit cancel and is
                // cleared for every non-OK code.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // The authentication procedure is canceled by the user.
                    authListener.onResult(ErrorDetail.RESULT_USER_CANCELED);
                }

                /*
                 * The authentication procedure is done. Since the authentication is done, the auth
                 * listener should be released.
                 */
                authListener = null;
            }
        } else {
            // Unhandled request code.
            handled = false;
        }

        /*
         * Not all activity results are for OneStore Billing.
         * If it is completely unexpected, it will return false.
         */
        return handled;
    }

    /**
     * Runs on the UI thread. If already connected, the callback gets RESULT_OK at once; otherwise
     * connect runs and its result is forwarded. Each request operation here except init and
     * showUpdate begins with this.
     */
    private void ensureConnected(@NonNull final ReadyCallback callback) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    callback.onResult(ErrorDetail.RESULT_OK);
                } else {
                    connect(new ConnectCallback() {
                        @Override
                        public void onResult(@NonNull ErrorDetail e) {
                            callback.onResult(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Receives the connection outcome from connect: RESULT_OK or RESULT_NEED_UPDATE.
     */
    public interface ConnectCallback {
        void onResult(@NonNull ErrorDetail e);
    }

    /**
     * Lets each operation choose between reporting a connection error and starting its client
     * request.
     */
    private interface ReadyCallback {
        void onResult(@NonNull ErrorDetail e);
    }

    @Override
    public void showUpdate(@NonNull final Activity activity) {
        // Posted to the UI thread because it shows a dialog over the given activity; it does not
        // depend on the connection state.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateDialog.show(activity);
            }
        });
    }
}
