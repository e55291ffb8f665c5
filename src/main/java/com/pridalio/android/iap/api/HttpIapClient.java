/*
 * Implements IapService over HTTP. Each blocking method builds a request for the environment
 * chosen at call time, sends it through sendRequest, logs the request and response via DebugLog,
 * and turns a non-success reply code into IapException. Each Async variant runs its blocking
 * counterpart on one shared single-thread executor and reports a ResultStatus, plus any result, to
 * the callback on that worker thread. MalformedURLException and JSONException from building
 * requests or reading replies become IapException with MALFORMED_URL_ERROR_CODE and
 * JSON_ERROR_CODE, and I/O failures become IO_ERROR_CODE.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import com.pridalio.android.iap.http.DefaultHttpResponse;
import com.pridalio.android.iap.http.HttpClient;
import com.pridalio.android.iap.http.HttpRequest;

class HttpIapClient implements IapService {

    /**
     * Log tag passed to every DebugLog call in this class.
     */
    private static final String TAG = "MobillClient";

    /**
     * One worker thread serves all Async calls of this instance, so they run one at a time in
     * submission order, and a slow request delays every later callback.
     */
    @NonNull
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @NonNull
    private final String appSeq;

    @NonNull
    private final String marketId;

    @NonNull
    private final String environmentName;

    /**
     * When true, the REAL environment resolves to REAL_ACC.
     */
    private boolean useRealAccount;

    /**
     * The three strings are stored unchanged; environmentName is only interpreted in
     * getEnvironment, so an unrecognized name is not rejected here.
     */
    HttpIapClient(@NonNull String appSeq,
                  @NonNull String marketId,
                  @NonNull String environmentName) {
        this.appSeq = appSeq;
        this.marketId = marketId;
        this.environmentName = environmentName;
    }

    /**
     * Queries all item information
     *
     * @param usingOnly true - only items in use, false - all items
     * @return {@code List} of {@link ItemInfo}
     */
    @Override
    @NonNull
    @WorkerThread
    public List<ItemInfo> getProductsWithFlag(final boolean usingOnly) throws IapException {
        // The request is built inside the try, so a MalformedURLException from its URL or a
        // JSONException is mapped to an IapException below. An IapException thrown by sendRequest
        // passes through untouched.
        try {
            ItemListRequest request = new ItemListRequest(appSeq, getEnvironment(),
                    usingOnly);

            // The message string, including the request's toString, is built even when DebugLog is
            // disabled.
            DebugLog.logDebug(TAG, "Query items request: " + request);

            ItemListResponse response = sendRequest(request, ItemListResponse.class);

            DebugLog.logDebug(TAG, "Query items response: " + response);

            // HTTP-level success was already checked in sendRequest; this checks the "code" field
            // of the JSON body, and anything but SUCCESS_CODE 0 is an error.
            if (response.isError()) {
                throw new IapException(response.getCode(), response.getMessage());
            }

            // getItems may still throw JSONException, for example when "result" is missing, and
            // the catch below converts it.
            return response.getItems();
        } catch (MalformedURLException e) {
            throw new IapException(ResultStatus.MALFORMED_URL_ERROR_CODE, e.toString(), e);
        } catch (JSONException e) {
            throw new IapException(ResultStatus.JSON_ERROR_CODE, e.toString(), e);
        }
    }

    /**
     * Queries all item information
     *
     * @return {@code List} of {@link ItemInfo}
     */
    @Override
    @NonNull
    @WorkerThread
    public List<ItemInfo> getProducts() throws IapException {
        // Passes true, which ItemListRequest sends as isAllItem=false.
        return getProductsWithFlag(true);
    }

    /**
     * Queries all item information
     *
     * @param callback The callback to process the result of this method
     * @param flag (true - only items in use, false - all items)
     */
    @Override
    public void getProductsAsyncWithFlag(@NonNull final ProductsCallback callback, final boolean flag) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // The success status is prepared first and only replaced when the call throws, so
                // the callback always receives exactly one status.
                ResultStatus status = new ResultStatus(ResultStatus.SUCCESS_CODE,
                        "Query items successful.");
                // Stays null on failure, so the callback must check the status before using the
                // list.
                List<ItemInfo> result = null;

                try {
                    result = getProductsWithFlag(flag);
                } catch (IapException e) {
                    status = e.getStatus();
                }

                // Runs on the executor thread, not the caller's thread; an exception thrown by the
                // callback is not caught here.
                callback.onComplete(status, result);
            }
        });
    }

    /**
     * Queries all item information
     *
     * @param callback The callback to process the result of this method
     */
    @Override
    public void getProductsAsync(@NonNull final ProductsCallback callback) {
        // Same as getProducts, but delivered asynchronously through getProductsAsyncWithFlag with
        // the flag set to true.
        getProductsAsyncWithFlag(callback, true);
    }

    /**
     * reserves a purchase of an item
     *
     * @param params item info about reservation
     * @return {@link ReservationResult}
     */
    @Override
    @NonNull
    @WorkerThread
    public ReservationResult getProductDetail(@NonNull final ReserveParams params) throws IapException {
        // Follows the same build, send, check and map steps as getProductsWithFlag, with marketId
        // added to the request path.
        try {
            ReserveRequest request = new ReserveRequest(appSeq, marketId, getEnvironment(),
                    params);

            DebugLog.logDebug(TAG, "Reserve purchase request: " + request);

            ReserveResponse response = sendRequest(request, ReserveResponse.class);

            DebugLog.logDebug(TAG, "Reserve purchase response: " + response);

            if (response.isError()) {
                throw new IapException(response.getCode(), response.getMessage());
            }

            // getResult comes from ReserveResponse; a JSONException it throws is mapped to
            // JSON_ERROR_CODE below.
            return response.getResult();
        } catch (MalformedURLException e) {
            throw new IapException(ResultStatus.MALFORMED_URL_ERROR_CODE, e.toString(), e);
        } catch (JSONException e) {
            throw new IapException(ResultStatus.JSON_ERROR_CODE, e.toString(), e);
        }
    }

    /**
     * reserves a purchase of an item
     *
     * @param params item info about reservation
     * @param callback The callback to process the result of this method
     */
    @Override
    public void getProductDetailAsync(@NonNull final ReserveParams params, @NonNull final ProductDetailCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                ResultStatus status = new ResultStatus(ResultStatus.SUCCESS_CODE,
                        "Reservation successful.");
                ReservationResult result = null;

                try {
                    result = getProductDetail(params);
                } catch (IapException e) {
                    status = e.getStatus();
                }

                callback.onComplete(status, result);
            }
        });
    }

    /**
     * verifies a purchase result
     *
     * @param data purchased item info to verify
     * @return {@link PurchaseInfo}
     */
    @Override
    @NonNull
    @WorkerThread
    public PurchaseInfo verifyPurchase(@NonNull final PurchaseVerifyData data) throws IapException {
        try {
            // The verify request gets marketId but not appSeq from this client.
            VerifyRequest request = new VerifyRequest(marketId, getEnvironment(), data);

            DebugLog.logDebug(TAG, "Verify purchase request: " + request);

            ResultResponse response = sendRequest(request, ResultResponse.class);

            DebugLog.logDebug(TAG, "Verify purchase response: " + response);

            // A reply whose "code" is not 0 becomes an IapException carrying the server's code and
            // message.
            if (response.isError()) {
                throw new IapException(response.getCode(), response.getMessage());
            }

            return response.getResult();
        } catch (MalformedURLException e) {
            throw new IapException(ResultStatus.MALFORMED_URL_ERROR_CODE, e.toString(), e);
        } catch (JSONException e) {
            throw new IapException(ResultStatus.JSON_ERROR_CODE, e.toString(), e);
        }
    }

    /**
     * verifies a purchase result
     *
     * @param callback The callback to process the result of this method
     */
    @Override
    public void verifyPurchaseAsync(@NonNull final PurchaseVerifyData data, @NonNull final VerifyCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                ResultStatus status = new ResultStatus(ResultStatus.SUCCESS_CODE,
                        "Verification successful.");
                PurchaseInfo result = null;

                try {
                    result = verifyPurchase(data);
                } catch (IapException e) {
                    status = e.getStatus();
                }

                callback.onComplete(status, result);
            }
        });
    }

    /**
     * query purchased items that are not consumed
     *
     * @param userKey user id
     * @return {@code List} of {@link PurchaseInfo}
     */
    @Override
    @NonNull
    @WorkerThread
    public List<PurchaseInfo> getPurchases(@NonNull final String userKey) throws IapException {
        try {
            // The user key goes into the JSON body, not the URL.
            PurchaseListRequest request = new PurchaseListRequest(appSeq, userKey,
                    getEnvironment());

            DebugLog.logDebug(TAG, "Query purchases request: " + request);

            PurchaseListResponse response =
                    sendRequest(request, PurchaseListResponse.class);

            DebugLog.logDebug(TAG, "Query purchases response: " + response);

            if (response.isError()) {
                throw new IapException(response.getCode(), response.getMessage());
            }

            return response.getPurchases();
        } catch (MalformedURLException e) {
            throw new IapException(ResultStatus.MALFORMED_URL_ERROR_CODE, e.toString(), e);
        } catch (JSONException e) {
            throw new IapException(ResultStatus.JSON_ERROR_CODE, e.toString(), e);
        }
    }

    /**
     * query purchased items that are not consumed
     *
     * @param callback The callback to process the result of this method
     */
    @Override
    public void getPurchasesAsync(@NonNull final String userKey, @NonNull final PurchasesCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // As in the other Async wrappers, the status message here is fixed text, and the
                // result list is null when getPurchases throws.
                ResultStatus status = new ResultStatus(ResultStatus.SUCCESS_CODE,
                        "Query purchases successful.");
                List<PurchaseInfo> result = null;

                try {
                    result = getPurchases(userKey);
                } catch (IapException e) {
                    status = e.getStatus();
                }

                callback.onComplete(status, result);
            }
        });
    }

    /**
     * request consume to confirm receipt of consumed items
     *
     * @param purchaseInfo The Purchase which need to be consumed.
     *
     */
    @Override
    @WorkerThread
    public void consumePurchase(@NonNull final PurchaseInfo purchaseInfo) throws IapException {
        try {
            // The purchase is passed whole to ConsumeRequest; no appSeq or marketId from this
            // client is added.
            ConsumeRequest request = new ConsumeRequest(purchaseInfo, getEnvironment());

            DebugLog.logDebug(TAG, "Consume purchase request: " + request);

            // The consume reply is read as ResponseHeader, so success is judged by its
            // isSuccessful rather than by ApiResponse's code field.
            ResponseHeader response = sendRequest(request, ResponseHeader.class);

            DebugLog.logDebug(TAG, "Consume purchase response: " + response);

            if (!response.isSuccessful()) {
                throw new IapException(response.getResultCode(),
                        response.getResultMessage());
            }
        } catch (MalformedURLException e) {
            throw new IapException(ResultStatus.MALFORMED_URL_ERROR_CODE, e.toString(), e);
        } catch (JSONException e) {
            throw new IapException(ResultStatus.JSON_ERROR_CODE, e.toString(), e);
        }
    }

    /**
     * request consume to confirm receipt of consumed items
     *
     * @param purchaseInfo The Purchase which need to be consumed.
     * @param callback The callback to process the result of this method
     */
    @Override
    public void consumePurchaseAsync(@NonNull final PurchaseInfo purchaseInfo, @NonNull final ConsumeCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Consumption has no result object, so the callback receives only the status.
                ResultStatus status = new ResultStatus(ResultStatus.SUCCESS_CODE,
                        "Consumption successful.");

                try {
                    consumePurchase(purchaseInfo);
                } catch (IapException e) {
                    status = e.getStatus();
                }

                callback.onComplete(status);
            }
        });
    }

    /**
     * changes the status of a purchase
     *
     * @param paymentStatus the purchase status change to request
     */
    @Override
    @WorkerThread
    public void changePaymentStatus(@NonNull final PaymentStatus paymentStatus) throws IapException {
        try {
            ChangeStatusRequest request = new ChangeStatusRequest(getEnvironment(), paymentStatus);

            DebugLog.logDebug(TAG, "Change purchase status request: " + request);

            // Here SimpleResponse supplies isSuccess, getCode and getMessage in place of isError.
            SimpleResponse response = sendRequest(request, SimpleResponse.class);

            DebugLog.logDebug(TAG, "Change purchase status response: " + response);

            if (!response.isSuccess()) {
                throw new IapException(response.getCode(),
                        response.getMessage());
            }
        } catch (MalformedURLException e) {
            throw new IapException(ResultStatus.MALFORMED_URL_ERROR_CODE, e.toString(), e);
        } catch (JSONException e) {
            throw new IapException(ResultStatus.JSON_ERROR_CODE, e.toString(), e);
        }
    }

    /**
     * changes the status of a purchase
     *
     * @param paymentStatus the purchase status change to request
     * @param callback The callback to process the result of this method
     */
    @Override
    public void changePaymentStatusAsync(@NonNull final PaymentStatus paymentStatus, @NonNull final StatusCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // As with consumption, only the status reaches the callback.
                ResultStatus status = new ResultStatus(ResultStatus.SUCCESS_CODE,
                        "Purchase status change successful.");

                try {
                    changePaymentStatus(paymentStatus);
                } catch (IapException e) {
                    status = e.getStatus();
                }

                callback.onComplete(status);
            }
        });
    }

    /**
     * Shared transport step: it executes the request, rejects non-success HTTP replies with the
     * HTTP status code and message, and then builds the typed reply from the body.
     */
    @NonNull
    private <T> T sendRequest(@NonNull HttpRequest request,
                              @NonNull Class<T> responseClass) throws IapException {
        try {
            DefaultHttpResponse response =
                    HttpClient.execute(request, DefaultHttpResponse.class);

            if (!response.isSuccess()) {
                // The code here is the HTTP status code, not a server "code" value, so callers may
                // see codes outside ResultStatus's constants.
                throw new IapException(response.getStatusCode(), response.getMessage());
            }

            try {
                // The reply class is built reflectively through its constructor that takes the
                // body String, so every class passed as responseClass must declare one.
                Constructor<T> ctor =
                        responseClass.getDeclaredConstructor(String.class);
                return ctor.newInstance(response.getBody());
            } catch (Exception e) {
                throw new IapException(ResultStatus.MALFORMED_URL_ERROR_CODE, e.toString(), e);
            }
        } catch (IOException e) {
            // I/O failures from HttpClient.execute become IO_ERROR_CODE 1.
            throw new IapException(ResultStatus.IO_ERROR_CODE, e.toString(), e);
        }
    }

    /**
     * Resolved on every request, so setDebugMode takes effect on the next call. Any name other
     * than ALPHA or BETA falls through to the REAL branch: for "GAMMA" the result is REAL with
     * debug mode off and REAL_ACC with it on.
     */
    @NonNull
    @VisibleForTesting
    Environment getEnvironment() {
        Environment environment;

        switch (environmentName) {
            case EnvironmentName.ENV_ALPHA:
                environment = Environment.ALPHA;
                break;
            case EnvironmentName.ENV_BETA:
                environment = Environment.BETA;
                break;
            case EnvironmentName.ENV_REAL:
            default:
                environment = isDebugMode() ? Environment.REAL_ACC : Environment.REAL;
                break;
        }

        return environment;
    }

    /**
     * All Async methods go through here and share the single executor.
     */
    private void runAsync(@NonNull Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Stored in useRealAccount and read by getEnvironment; it does not change DebugLog.
     */
    @Override
    public void setDebugMode(boolean debugMode) {
        this.useRealAccount = debugMode;
    }

    /**
     * Reports the flag that makes getEnvironment pick REAL_ACC in the REAL case.
     */
    @Override
    public boolean isDebugMode() {
        return this.useRealAccount;
    }
}
