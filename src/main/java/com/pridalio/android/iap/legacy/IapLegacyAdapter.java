/*
 * Implements InAppPurchase by sending each request either to a store client (StoreApi) or to a
 * server query client (IapService), both built by IapConfig from the registered settings, and
 * turning their results into org.json payloads plus an InAppPurchaseException. Purchases and
 * logins run in separate activities; before starting one, the adapter puts a callback into
 * CallbackRegistry, which that activity reads back to report its outcome. Store-client calls pass
 * through ensureLoggedIn, which may add a login step, and the client is disposed after the result
 * is delivered. Two static flags block a second purchase or incomplete-purchase run while one is
 * pending.
 */
package com.pridalio.android.iap.legacy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.milevo.mobill.api.core.InAppServer;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.InAppPurchase;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.ProductInfo;
import com.pridalio.android.iap.PurchaseInfo;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.StoreApi;
import com.pridalio.android.iap.api.IapService;
import com.pridalio.android.iap.api.ItemInfo;
import com.pridalio.android.iap.api.ResultStatus;
import com.pridalio.android.iap.util.DialogUtil;
import com.pridalio.android.iap.exception.InAppPurchaseException;
import com.pridalio.android.iap.legacy.exception.ExceptionConverter;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapLegacyAdapter implements InAppPurchase {
    /**
     * The outcomes of these screens reach this class through callbacks registered in
     * CallbackRegistry.
     */
    private static final int LOGIN_REQUEST_CODE = 257;
    private static final int PURCHASE_REQUEST_CODE = 258;

    /**
     * Static, so they are shared by every adapter instance: while one is true, a new call to the
     * matching method returns at once without calling its callback. Each is cleared just before
     * the pending run's callback fires.
     */
    private static boolean purchaseInProgress = false;
    private static boolean incompleteInProgress = false;

    /**
     * True only for the store's need-login error code; any other failure passes straight through
     * ensureLoggedIn.
     */
    private boolean isLoginRequired(@NonNull IapResult result) {
        return result.getCode() == InAppExceptionType.INAPP_ONESTORE_NEED_LOGIN.getErrorCode();
    }

    // Connects the store client; if the store asks for a login, offers a dialog that starts the login screen.
    private void ensureLoggedIn(@NonNull final Activity activity,
                                    @NonNull final StoreApi storeApi,
                                    @NonNull final StoreApi.ConsumeCallback callback) {
        storeApi.connect(new StoreApi.ConsumeCallback() {
            @Override
            public void onConsumed(@NonNull final IapResult result) {
                // The dialog appears only for a failed connect that carries the need-login code; a
                // success or any other failure goes to the callback unchanged.
                if (!result.isSuccess() && isLoginRequired(result)) {
                    final DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The result callback has to be registered before the login activity
                            // starts, because IapServiceLoginActivity reads it from the registry
                            // when it finishes; on that result this store client is disposed and
                            // the login outcome replaces the original connect failure.
                            CallbackRegistry.getInstance().setResultCallback(new StoreApi.ResultCallback() {
                                @Override
                                public void onResult(@NonNull IapResult loginResult) {
                                    storeApi.dispose();
                                    callback.onConsumed(loginResult);
                                }
                            });

                            final Intent intent = new Intent(activity, IapServiceLoginActivity.class);
                            activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
                        }
                    };

                    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining passes on the original need-login failure, so the caller's
                            // failure branch runs.
                            callback.onConsumed(result);
                        }
                    };

                    DialogUtil.showDialog(activity,
                            "\uB85C\uADF8\uC778",
                            "\uC0C1\uD488 \uC870\uD68C\uB97C \uC704\uD574 \uC6D0\uC2A4\uD1A0\uC5B4 \uB85C\uADF8\uC778\uC774 \uD544\uC694\uD569\uB2C8\uB2E4.\n\uB85C\uADF8\uC778 \uD558\uC2DC\uACA0\uC2B5\uB2C8\uAE4C?",
                            "\uC608", loginListener, "\uC544\uB2C8\uC694", cancelListener, false);
                } else {
                    callback.onConsumed(result);
                }
            }
        });
    }

    @Override
    public void requestPurchase(Activity activity, long itemSeq, String currency, float price, final PurchaseCallback callback) {
        // The currency and price arguments are not used; only the item number reaches the purchase
        // flow.
        requestPurchase(activity, itemSeq, callback);
    }

    @Override
    public void requestPurchase(Activity activity, long itemSeq, final PurchaseCallback callback) {
        // A pending purchase turns this call into a no-op, and its callback is not invoked.
        if (purchaseInProgress) {
            return;
        }

        final String userId = IapConfig.getInstance().getUserId();
        // Without a registered user id the purchase screen is never started and the caller gets an
        // authorization error at once.
        if (TextUtils.isEmpty(userId)) {
            purchaseInProgress = false;
            callback.onCallback(null, ExceptionConverter.fromExceptionType(InAppExceptionType.AUTHORIZATION_ERROR));
            return;
        }

        // Registered before the activity starts because IapServicePurchaseActivity looks it up in
        // CallbackRegistry to report the store's result, including a forced-termination result if
        // the screen closes first.
        CallbackRegistry.getInstance().setPurchaseCallback(new StoreApi.PurchaseCallback() {
            @Override
            public void onPurchase(@NonNull IapResult result, @Nullable PurchaseInfo purchase) {
                // A failed store result becomes the exception. Any exception thrown by
                // toPurchaseJson, such as NumberFormatException from a non-numeric product id, is
                // caught here and replaces it with a developer-error exception, and payload stays
                // null.
                InAppPurchaseException exception = result.isFailure() ? ExceptionConverter.fromResult(result) : null;
                JSONObject payload = null;
                if (purchase != null) {
                    try {
                        payload = toPurchaseJson(purchase);
                    } catch (Exception e) {
                        exception = new InAppPurchaseException(
                                InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(),
                                e.getMessage());
                    }
                }

                // Cleared before the caller runs, so the caller may start another purchase from
                // inside its callback.
                purchaseInProgress = false;
                callback.onCallback(payload, exception);
            }
        });

        // Set only after the callback is registered and just before the activity starts; the early
        // error path above never sets it.
        purchaseInProgress = true;
        // The numeric itemSeq travels to the activity as a string, e.g. 1000123 becomes
        // "1000123".
        final String productSeq = String.valueOf(itemSeq);
        final Intent intent = new Intent(activity, IapServicePurchaseActivity.class);
        intent.putExtra(IapServicePurchaseActivity.EXTRA_USER_ID, userId);
        intent.putExtra(IapServicePurchaseActivity.EXTRA_PRODUCT_SEQ, productSeq);
        activity.startActivityForResult(intent, PURCHASE_REQUEST_CODE);
    }

    @Override
    public void queryPurchases(Activity activity, final PurchaseListCallback callback) {
        // This query has no in-progress flag, so concurrent calls each run.
        final String userId = IapConfig.getInstance().getUserId();
        if (TextUtils.isEmpty(userId)) {
            callback.onCallback(null,
                    ExceptionConverter.fromExceptionType(InAppExceptionType.AUTHORIZATION_ERROR));
            return;
        }

        // The server query client needs no store login, so ensureLoggedIn is not used here.
        final IapService queryClient = IapConfig.getInstance().createQueryClient(activity);
        queryClient.getPurchasesAsync(userId, new IapService.PurchasesCallback() {
            @Override
            public void onComplete(@NonNull ResultStatus resultStatus, @Nullable List<com.pridalio.android.iap.api.PurchaseInfo> purchases) {
                // An error status becomes a failed-response exception carrying the server's
                // message; data can still be non-null alongside it if a list came back.
                InAppPurchaseException exception = resultStatus.isError() ? new InAppPurchaseException(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(), resultStatus.getMessage()) : null;

                JSONArray data = null;
                if (purchases != null) {
                    data = new JSONArray();
                    // An entry that throws NumberFormatException or JSONException is logged and
                    // skipped, so the array can hold fewer entries than the list; putOpt leaves
                    // out any key whose value is null.
                    for (com.pridalio.android.iap.api.PurchaseInfo purchase : purchases) {
                        try {
                            JSONObject obj = new JSONObject()
                                    .putOpt("paymentSeq", purchase.getPaymentSeq())
                                    .putOpt("itemSeq", Long.valueOf(purchase.getItemSeq()))
                                    .putOpt("price", Float.valueOf(purchase.getPrice()))
                                    .putOpt("currency", purchase.getCurrency())
                                    .putOpt("purchaseToken", purchase.getPurchaseToken());
                            data.put(obj);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                callback.onCallback(data, exception);
            }
        });
    }

    @Override
    public void queryItems(Activity activity, final ItemListCallback callback) {
        // The client is built from the application context, while the activity itself hosts the
        // login dialog and the login screen.
        final StoreApi storeApi = IapConfig.getInstance().createPurchaseClient(activity.getApplicationContext());
        // Built first but used only after ensureLoggedIn succeeds; it disposes the store client
        // after calling back.
        final StoreApi.ProductListCallback productListCallback = new StoreApi.ProductListCallback() {
            @Override
            public void onProductList(@NonNull IapResult result, @Nullable List<ProductInfo> products) {
                InAppPurchaseException exception = result.isFailure() ? ExceptionConverter.fromResult(result) : null;

                JSONArray data = null;
                if (products != null) {
                    data = new JSONArray();
                    // Products whose sequence or price is not numeric make toItemJson throw
                    // NumberFormatException and are logged and left out. Example: products with
                    // sequences "10" and "abc" yield a one-entry array.
                    for (ProductInfo product : products) {
                        try {
                            data.put(toItemJson(product));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                callback.onCallback(data, exception);

                storeApi.dispose();
            }
        };

        ensureLoggedIn(activity, storeApi, new StoreApi.ConsumeCallback() {
            @Override
            public void onConsumed(@NonNull IapResult result) {
                // On failure, including a declined login, the caller gets the converted error with
                // null data, and the client is disposed here because queryProducts never runs.
                if (!result.isFailure()) {
                    storeApi.queryProducts(productListCallback);
                } else {
                    callback.onCallback(null, ExceptionConverter.fromResult(result));
                    storeApi.dispose();
                }
            }
        });
    }

    @Override
    public void queryTCConsoleItems(Activity activity, final ItemListCallback callback) {
        final IapService queryClient = IapConfig.getInstance().createQueryClient(activity);
        // The trailing true is passed through to getProductsAsyncWithFlag. Each item is mapped to
        // fixed keys, for example getRegisteredAt goes under regYmdt, and an item that throws
        // during mapping is logged and dropped.
        queryClient.getProductsAsyncWithFlag(new IapService.ProductsCallback() {
            @Override
            public void onComplete(@NonNull ResultStatus resultStatus, @Nullable List<ItemInfo> items) {
                InAppPurchaseException exception = resultStatus.isError() ? new InAppPurchaseException(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(), resultStatus.getMessage()) : null;

                JSONArray data = null;
                if (items != null) {
                    data = new JSONArray();
                    for (ItemInfo item : items) {
                        try {
                            JSONObject obj = new JSONObject()
                                    .putOpt("itemSeq", Long.valueOf(item.getItemSeq()))
                                    .putOpt("itemName", item.getItemName())
                                    .putOpt("marketId", item.getMarketId())
                                    .putOpt("marketItemId", item.getMarketItemId())
                                    .putOpt("usingStatus", item.getUsingStatus())
                                    .putOpt("regYmdt", item.getRegisteredAt())
                                    .putOpt("appName", item.getAppName());
                            data.put(obj);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                callback.onCallback(data, exception);
            }
        }, true);
    }

    @Override
    public void processesIncompletePurchases(Activity activity, final IncompletePurchasesCallback callback) {
        // Same guard as requestPurchase: a pending run makes this call return without a callback.
        if (incompleteInProgress) {
            return;
        }

        final String userId = IapConfig.getInstance().getUserId();
        if (TextUtils.isEmpty(userId)) {
            incompleteInProgress = false;
            callback.onCallback(null, ExceptionConverter.fromExceptionType(InAppExceptionType.AUTHORIZATION_ERROR));
            return;
        }

        // Created before the login check so that ensureLoggedIn and the incomplete-purchase query
        // share one client; it is disposed once the result or the failure has been reported.
        final StoreApi storeApi = IapConfig.getInstance().createPurchaseClient(activity.getApplicationContext());
        final StoreApi.IncompletePurchasesCallback incompletePurchasesCallback = new StoreApi.IncompletePurchasesCallback() {
            @Override
            public void onIncompletePurchases(@NonNull IapResult result, @Nullable List<PurchaseResult> purchases) {
                InAppPurchaseException exception = result.isFailure() ? ExceptionConverter.fromResult(result) : null;

                JSONObject data = null;
                if (purchases != null) {
                    final JSONArray successList = new JSONArray();
                    final JSONArray failList = new JSONArray();
                    for (PurchaseResult purchase : purchases) {
                        // Each PurchaseResult is sorted by its own result, not by the overall one.
                        // Example: three returned purchases of which two succeeded give
                        // successList two entries and failList one; an entry whose conversion
                        // throws is dropped from both.
                        final JSONArray list = purchase.getResult().isSuccess() ? successList : failList;
                        try {
                            list.put(toPurchaseJson(purchase.getPurchase()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // When purchases is non-null, both keys are always present, as empty arrays if
                    // nothing was sorted into them; when it is null, data stays null.
                    try {
                        data = new JSONObject()
                                .putOpt("successList", successList)
                                .putOpt("failList", failList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared before calling back, so the caller can start a new run from inside the
                // callback.
                incompleteInProgress = false;
                callback.onCallback(data, exception);

                storeApi.dispose();
            }
        };

        // Set before the login check, so a second call made while the login dialog is open is also
        // ignored; both branches below clear it.
        incompleteInProgress = true;
        ensureLoggedIn(activity, storeApi, new StoreApi.ConsumeCallback() {
            @Override
            public void onConsumed(@NonNull IapResult result) {
                if (!result.isFailure()) {
                    storeApi.queryIncompletePurchases(userId, incompletePurchasesCallback);
                } else {
                    incompleteInProgress = false;
                    callback.onCallback(null, ExceptionConverter.fromResult(result));
                    storeApi.dispose();
                }
            }
        });
    }

    /**
     * Maps a store purchase to the JSON keys callers expect: the product sequence goes under
     * paymentSeq and the product id, parsed as a long, under itemSeq. A null id or price leaves
     * that key out, since putOpt skips null values; a non-numeric id or price throws
     * NumberFormatException to the caller.
     */
    @NonNull
    private static JSONObject toPurchaseJson(@NonNull PurchaseInfo purchase) throws JSONException {
        return new JSONObject()
                .putOpt("paymentSeq", purchase.getProductSeq())
                .putOpt("itemSeq", purchase.getProductId() != null ? Long.valueOf(purchase.getProductId()) : null)
                .putOpt("marketItemId", purchase.getProductName())
                .putOpt("price", purchase.getPrice() != null ? Float.valueOf(purchase.getPrice()) : null)
                .putOpt("currency", purchase.getPriceCurrencyCode())
                .putOpt("purchaseToken", purchase.getPurchaseToken());
    }

    /**
     * Unlike toPurchaseJson, the sequence and price are parsed without null checks, so a
     * non-numeric value throws NumberFormatException and the caller drops the product. Example:
     * price "1200" with currency "KRW" gives price 1200.0 and a localizedPrice from formatPrice.
     */
    @NonNull
    private static JSONObject toItemJson(@NonNull ProductInfo product) throws JSONException {
        final String productSeq = product.getProductSeq();
        final String productName = product.getProductName();
        final String productId = product.getProductId();
        final String priceValue = product.getPrice();
        final String priceCurrencyCode = product.getPriceCurrencyCode();
        final String localizedPrice = formatPrice(priceValue, priceCurrencyCode);

        return new JSONObject()
                .putOpt("itemSeq", Long.valueOf(productSeq))
                .putOpt("itemName", productName)
                .putOpt("marketItemId", productId)
                .putOpt("price", Float.valueOf(priceValue))
                .putOpt("currency", priceCurrencyCode)
                .putOpt("localizedPrice", localizedPrice);
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        IapConfig.getInstance().setDebugMode(debugMode);
    }

    @Override
    public void registerUserId(String userId) {
        IapConfig.getInstance().setUserId(userId);
    }

    @Override
    public void registerAppId(long appId) {
        IapConfig.getInstance().setAppId(appId);
    }

    @Override
    public void registerMarketId(String marketId) {
        IapConfig.getInstance().setMarketId(marketId);
    }

    @Override
    public void registerServerPhase(InAppServer serverPhase) {
        // Stores the enum constant's name() text, which the create methods in IapConfig send as
        // the service zone.
        IapConfig.getInstance().setServerPhase(serverPhase.name());
    }

    /**
     * Returns the price text unchanged unless the code is three letters that Currency recognizes,
     * e.g. null or "KR" give back the input as is; otherwise it formats the amount as currency in
     * the device's default locale.
     */
    private static String formatPrice(String price, String currencyCode) {
        if (currencyCode == null || !currencyCode.matches("[a-zA-Z]{3}")) {
            return price;
        }

        final Currency currency;
        try {
            currency = Currency.getInstance(currencyCode);
        } catch (IllegalArgumentException e) {
            // A code the platform does not know (e.g. in lower case) is left unformatted too.
            return price;
        }
        if (currency == null) {
            return price;
        }

        // BigDecimal throws NumberFormatException for non-numeric text, and that exception reaches
        // toItemJson's caller; the amount is formatted through doubleValue.
        BigDecimal priceValue = new BigDecimal(price);

        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        currencyFormat.setMaximumFractionDigits(5);
        currencyFormat.setCurrency(currency);
        return currencyFormat.format(priceValue.doubleValue());
    }
}
