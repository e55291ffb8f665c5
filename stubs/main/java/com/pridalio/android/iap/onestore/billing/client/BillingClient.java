package com.pridalio.android.iap.onestore.billing.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pridalio.android.iap.onestore.billing.model.ErrorDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStoreProductDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStorePurchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ONE store app's billing service on the device, the one boundary between this SDK and the
 * store. The store's state is one per process, as the app is one per device: a product catalogue that the
 * caller gives it ({@link #addProduct}), whether the user is logged in, and the purchases it recorded and
 * has not consumed. Login and purchase start an activity for result (actions {@link #ACTION_LOGIN},
 * {@link #ACTION_PURCHASE}, which nothing resolves here); the host hands the result back through
 * {@code onActivityResult}. It answers unpaid: a purchase ends with RESULT_PAYMENT_DECLINED unless a test's
 * own call to {@link #setPaying} lets it pay. Purchases carry the developer payload they were started with.
 * Callbacks arrive on the main thread, never inside the calling frame.
 */
public class BillingClient {
    public static final String ACTION_LOGIN = "stub.onestore.LOGIN";
    public static final String ACTION_PURCHASE = "stub.onestore.PURCHASE";

    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final Map<String, OneStorePurchase> owned = new LinkedHashMap<>();
    private static boolean loggedIn;
    private static boolean paying;
    private static boolean available = true;
    private static int orders;

    private final Handler main = new Handler(Looper.getMainLooper());
    private AuthenticationCallback pendingAuth;
    private PurchaseCallback pendingPurchase;
    private String pendingProductId;
    private String pendingPayload;

    /** Adds a product with its price (KRW) to the store's catalogue. */
    public static synchronized void addProduct(String productId, String price) {
        products.put(productId, price);
    }

    public static synchronized void setLoggedIn(boolean on) {
        loggedIn = on;
    }

    /** Lets purchases be paid; only a test's own call sets it. */
    public static synchronized void setPaying(boolean on) {
        paying = on;
    }

    /** Whether the store's service answers; off, every call reports it unavailable. */
    public static synchronized void setAvailable(boolean on) {
        available = on;
    }

    /** The purchases the store holds and has not consumed. */
    public static synchronized List<OneStorePurchase> ownedPurchases() {
        return new ArrayList<>(owned.values());
    }

    /** Forgets the catalogue, the purchases and the user, and stops paying. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        loggedIn = false;
        paying = false;
        available = true;
    }

    public BillingClient(Context context) {
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();

        void onUpdateRequired();
    }

    public interface ErrorCallbacks {
        void onError(ErrorDetail error);

        void onServiceUnavailable();

        void onSecurityError();

        void onNeedUpdate();
    }

    public interface ResultCallback extends ErrorCallbacks {
        void onSuccess();
    }

    public interface AuthenticationCallback extends ErrorCallbacks {
        void onSuccess();
    }

    public interface PurchaseCallback extends ErrorCallbacks {
        void onSuccess(OneStorePurchase purchase);
    }

    public interface PurchasesCallback extends ErrorCallbacks {
        void onSuccess(List<OneStorePurchase> purchases, String continuationToken);
    }

    public interface ProductDetailsCallback extends ErrorCallbacks {
        void onSuccess(List<OneStoreProductDetail> productDetails);
    }

    public interface PurchaseQueryCallback extends ErrorCallbacks {
        void onSuccess(OneStorePurchase purchase);
    }

    public void connect(ConnectionListener listener) {
        main.post(listener::onConnected);
    }

    public void disconnect() {
    }

    /** Posts {@code ok} when the service answers, else reports it unavailable. */
    private void answer(ErrorCallbacks callback, Runnable ok) {
        synchronized (BillingClient.class) {
            main.post(available ? ok : callback::onServiceUnavailable);
        }
    }

    public void checkServiceAvailable(int apiVersion, ResultCallback callback) {
        synchronized (BillingClient.class) {
            answer(callback, loggedIn ? callback::onSuccess : () -> callback.onError(ErrorDetail.RESULT_NEED_LOGIN));
        }
    }

    public void startAuthentication(int apiVersion, Activity activity, int requestCode, AuthenticationCallback callback) {
        pendingAuth = callback;
        activity.startActivityForResult(new Intent(ACTION_LOGIN), requestCode);
    }

    public boolean handleAuthResult(Intent data) {
        AuthenticationCallback callback = pendingAuth;
        pendingAuth = null;
        if (callback == null) {
            return false;
        }
        setLoggedIn(true);
        answer(callback, callback::onSuccess);
        return true;
    }

    public void launchPurchaseFlow(int apiVersion, Activity activity, int requestCode, String productId,
                                   String userHashCode, String productType, String developerPayload,
                                   String productName, boolean promotion, PurchaseCallback callback) {
        synchronized (BillingClient.class) {
            if (!products.containsKey(productId)) {
                answer(callback, () -> callback.onError(ErrorDetail.RESULT_ERROR));
                return;
            }
        }
        pendingPurchase = callback;
        pendingProductId = productId;
        pendingPayload = developerPayload;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("productId", productId), requestCode);
    }

    public boolean handlePurchaseResult(Intent data) {
        PurchaseCallback callback = pendingPurchase;
        pendingPurchase = null;
        if (callback == null) {
            return false;
        }
        synchronized (BillingClient.class) {
            if (!paying) {
                answer(callback, () -> callback.onError(ErrorDetail.RESULT_PAYMENT_DECLINED));
                return true;
            }
            try {
                int order = ++orders;
                String json = new JSONObject()
                        .put("orderId", "ORDER-" + order)
                        .put("purchaseId", "PURCHASE-" + order + "-" + Long.toHexString(System.nanoTime()))
                        .put("productId", pendingProductId)
                        .put("developerPayload", pendingPayload)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseToken", "TOKEN-" + Integer.toHexString((pendingProductId + order).hashCode()))
                        .toString();
                OneStorePurchase purchase = new OneStorePurchase(json, Integer.toHexString(json.hashCode()));
                owned.put(purchase.getPurchaseId(), purchase);
                answer(callback, () -> callback.onSuccess(purchase));
            } catch (JSONException e) {
                answer(callback, () -> callback.onError(ErrorDetail.RESULT_ERROR));
            }
        }
        return true;
    }

    public void queryPurchases(int apiVersion, String productType, PurchasesCallback callback) {
        List<OneStorePurchase> list = ownedPurchases();
        answer(callback, () -> callback.onSuccess(list, ""));
    }

    public void queryProductDetails(int apiVersion, List<String> productIds, String productType,
                                    ProductDetailsCallback callback) {
        List<OneStoreProductDetail> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            try {
                for (String productId : productIds) {
                    if (products.containsKey(productId)) {
                        details.add(new OneStoreProductDetail(new JSONObject().put("productId", productId)
                                .put("price", products.get(productId)).toString()));
                    }
                }
            } catch (JSONException e) {
                answer(callback, () -> callback.onError(ErrorDetail.RESULT_ERROR));
                return;
            }
        }
        answer(callback, () -> callback.onSuccess(details));
    }

    public void consume(int apiVersion, OneStorePurchase purchase, PurchaseQueryCallback callback) {
        synchronized (BillingClient.class) {
            if (available && owned.remove(purchase.getPurchaseId()) == null) {
                answer(callback, () -> callback.onError(ErrorDetail.RESULT_ERROR));
                return;
            }
            answer(callback, () -> callback.onSuccess(purchase));
        }
    }
}
