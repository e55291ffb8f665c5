package com.milevo.mobill.api.google.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.milevo.mobill.api.google.model.Purchase;
import com.milevo.mobill.api.google.model.SkuDetails;
import com.milevo.mobill.api.google.util.IabException;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GG market's billing service on the device, the boundary between the SDK
 * ({@code GoogleInAppPurchase}) and the store; with IabResult, Inventory, model/Purchase, model/SkuDetails and
 * util/IabException. The store's state is one per process, as the store is one per device: the product
 * prices that the caller gives it ({@link #addProduct}) and the purchases it recorded and has not consumed.
 * A purchase starts an activity for result (action {@link #ACTION_PURCHASE}, which nothing resolves here) and
 * ends when the host hands the result to {@link #handleActivityResult}. It answers unpaid, with the store's
 * "not bought" result (6), unless a test's own call to {@link #setPaying} lets it pay. A purchase carries the
 * SKU and developer payload it was started with, a token it makes and a signature ({@link #signatureOf}).
 * Asynchronous answers arrive on the main thread.
 */
public class IabHelper {
    public static final String ACTION_PURCHASE = "stub.gg.PURCHASE";
    private static final String STORE_KEY = "gg-store-stand-in";

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean paying;
    private static int orders;

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private int asyncOperations;
    private int purchaseRequestCode;
    private String purchaseSku;
    private String purchasePayload;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** Adds a product to the store, with its price in micros. */
    public static synchronized void addProduct(String sku, long priceMicros, String currency) {
        products.put(sku, new SkuDetails(priceMicros, currency));
    }

    /** Lets purchases be paid; only a test's own call sets it. */
    public static synchronized void setPaying(boolean on) {
        paying = on;
    }

    /** The purchases the store holds and has not consumed. */
    public static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned.values());
    }

    /** Forgets the products and the purchases, and stops paying. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        paying = false;
    }

    /** The store's signature of a purchase JSON, which the server checks. */
    public static String signatureOf(String purchaseJson) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((STORE_KEY + purchaseJson).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public IabHelper(Activity activity) {
    }

    /**
     * Does nothing here, as this stub writes no log; the imitated helper turns its debug log on or
     * off.
     */
    public void enableDebugLogging(boolean enable) {
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        main.post(() -> {
            setupDone = true;
            listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
        });
    }

    /**
     * Here overlapping operations are never refused, and a running purchase is not counted; the
     * imitated helper throws when an async operation starts while another is in progress.
     */
    public boolean isAsyncInProgress() {
        return asyncOperations > 0;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> skus) throws IabException {
        // The imitated helper throws IllegalStateException here instead of answering with an
        // IabException.
        if (!setupDone) {
            throw new IabException(new IabResult(IabResult.BILLING_UNAVAILABLE, "The helper is not set up."));
        }
        Map<String, SkuDetails> details = new HashMap<>();
        synchronized (IabHelper.class) {
            for (String sku : skus) {
                if (querySkuDetails && products.containsKey(sku)) {
                    details.put(sku, products.get(sku));
                }
            }
            return new Inventory(new ArrayList<>(owned.values()), details);
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        asyncOperations++;
        main.post(() -> {
            asyncOperations--;
            try {
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."),
                        queryInventory(querySkuDetails, skus));
            } catch (IabException e) {
                listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, e.getMessage()), null);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult refused = null;
        synchronized (IabHelper.class) {
            if (!products.containsKey(sku)) {
                refused = new IabResult(IabResult.ITEM_UNAVAILABLE, "Item " + sku + " is unavailable.");
            }
            for (Purchase purchase : owned.values()) {
                if (purchase.getSku().equals(sku)) {
                    refused = new IabResult(IabResult.ITEM_ALREADY_OWNED, "Item " + sku + " is already owned.");
                }
            }
        }
        if (refused != null) {
            final IabResult result = refused;
            main.post(() -> listener.onIabPurchaseFinished(result, null));
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchasePayload = extraData;
        purchaseListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Any code but RESULT_OK counts as cancelled here; the imitated helper does that only for
        // RESULT_CANCELED.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "User canceled."), null);
            return true;
        }
        synchronized (IabHelper.class) {
            if (!paying) {
                listener.onIabPurchaseFinished(new IabResult(IabResult.ERROR, "The payment was not completed."), null);
                return true;
            }
            try {
                int order = ++orders;
                String json = new JSONObject()
                        .put("orderId", "GPA." + order)
                        .put("productId", purchaseSku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", purchasePayload)
                        .put("purchaseToken", "token." + order + "." + Integer.toHexString(purchasePayload.hashCode()))
                        .toString();
                Purchase purchase = new Purchase("inapp", json, signatureOf(json));
                owned.put(purchase.getToken(), purchase);
                listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IabResult.ERROR, e.toString()), null);
            }
        }
        return true;
    }

    private static synchronized IabResult consume(Purchase purchase) {
        return owned.remove(purchase.getToken()) != null
                ? new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(IabResult.ITEM_NOT_OWNED, "Item " + purchase.getSku() + " is not owned.");
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        asyncOperations++;
        main.post(() -> {
            asyncOperations--;
            listener.onConsumeFinished(purchase, consume(purchase));
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        asyncOperations++;
        main.post(() -> {
            asyncOperations--;
            List<IabResult> results = new ArrayList<>();
            for (Purchase purchase : purchases) {
                results.add(consume(purchase));
            }
            listener.onConsumeMultiFinished(purchases, results);
        });
    }

    /**
     * Calls made after this still work here; the imitated helper rejects them once disposed.
     */
    public void dispose() {
        setupDone = false;
        purchaseListener = null;
    }
}
