/*
 * Recovers in-app purchases that the billing store still holds for a user. It lists the owned
 * purchases and keeps those whose payload names this user, then fills in item and price data. For
 * each kept purchase it reserves an order, verifies the receipt with the server, stores it
 * locally, consumes it in the store and marks the payment finished. Each stage starts the next
 * one, either from a store or server callback or as a task on a single-thread executor, so the
 * stages run one after another over maps keyed by purchase id. A purchase that fails any stage
 * gets an entry in results and is skipped by the later stages, and the listener gets a single
 * callback on the UI thread.
 */
package com.pridalio.android.iap.onestore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.PurchaseInfo;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.StoreApi;
import com.pridalio.android.iap.StoreConfig;
import com.pridalio.android.iap.api.IapException;
import com.pridalio.android.iap.api.IapService;
import com.pridalio.android.iap.api.ItemInfo;
import com.pridalio.android.iap.api.PaymentStatus;
import com.pridalio.android.iap.api.PurchaseVerifyData;
import com.pridalio.android.iap.api.ReservationResult;
import com.pridalio.android.iap.api.ReserveParams;
import com.pridalio.android.iap.api.ResultStatus;
import com.pridalio.android.iap.util.ResultFactory;
import com.pridalio.android.iap.util.ThreadUtil;
import com.pridalio.android.iap.onestore.billing.BillingApi;
import com.pridalio.android.iap.onestore.billing.ProductQuery;
import com.pridalio.android.iap.onestore.billing.model.ErrorDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStoreProductDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStorePurchase;
import com.pridalio.android.iap.onestore.database.PurchaseDatabase;
import com.pridalio.android.iap.onestore.logger.LogReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flow that reprocesses incomplete purchases: reserves, verifies, consumes and finishes them.
 */
class ReprocessPurchasesFlow {

    /**
     * Tag passed to every LogReporter call made by this flow.
     */
    private static final String LOG_TAG = "ReprocessPurchasesFlow";

    /**
     * Purchase id to product id for every owned purchase the store returned, including those later
     * dropped for not matching the user, plus any reloaded from the local database.
     */
    private final Map<String, String> productIds = new HashMap<>();
    /**
     * Purchase id to item sequence, first matched from the server item list, then replaced by the
     * reservation result, and replaced again by the stored value when a record is reloaded.
     */
    private final Map<String, String> productSeqs = new HashMap<>();
    /**
     * Purchase id to price, taken from the developer payload when present, otherwise from the
     * store's product details, and replaced by the stored value on reload.
     */
    private final Map<String, String> prices = new HashMap<>();
    /**
     * Purchase id to payment sequence: the payload value if any, then whatever the reservation
     * returns.
     */
    private final Map<String, String> paymentSeqs = new HashMap<>();
    /**
     * The purchases this flow works on: owned purchases whose payload matches the user, plus
     * records reloaded from the local database. Every stage iterates over this map's keys.
     */
    private final Map<String, OneStorePurchase> purchases = new HashMap<>();
    /**
     * Purchase id to purchase token, filled by a successful server verification or by a reloaded
     * record.
     */
    private final Map<String, String> purchaseTokens = new HashMap<>();
    /**
     * Purchase id to access token, filled by a successful reservation or by a reloaded record.
     */
    private Map<String, String> accessTokens = new HashMap<>();
    /**
     * Keeps the first failure recorded for each purchase. Every stage skips a purchase once it has
     * an entry here, so a purchase gets one error and later stages never overwrite it. Consume
     * callbacks write it from the UI thread while the executor reads it, so it is synchronized.
     */
    private final Map<String, IapResult> results = Collections.synchronizedMap(new HashMap<>());
    /**
     * One worker thread runs every async stage, so a stage submitted later cannot start until the
     * earlier one has returned.
     */
    @NonNull
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @NonNull
    private final StoreConfig config;
    @NonNull
    private final IapService client;
    @NonNull
    private final BillingApi store;
    @NonNull
    private final PurchaseDatabase localStore;

    /**
     * Set by start and checked again by most stages; an empty value ends the flow with a developer
     * error.
     */
    @Nullable
    private String userId;
    /**
     * Receives the single final callback; deliverResult skips the call when it is null.
     */
    private StoreApi.IncompletePurchasesCallback listener;

    /**
     * Only stores the collaborators; nothing runs until start is called.
     */
    ReprocessPurchasesFlow(@NonNull final StoreConfig config, @NonNull final IapService client, @NonNull final BillingApi store, @NonNull final PurchaseDatabase localStore) {
        this.config = config;
        this.client = client;
        this.store = store;
        this.localStore = localStore;
    }

    /**
     * Entry point. The user id and listener must be set before the first stage reads them, which
     * is why they are assigned ahead of the query.
     */
    void start(@NonNull final String userId, @NonNull final StoreApi.IncompletePurchasesCallback listener) {
        this.userId = userId;
        this.listener = listener;

        queryOwnedPurchases();
    }

    /**
     * First stage. It refuses an empty user id before contacting the store, because the payload
     * match below compares against it.
     */
    private void queryOwnedPurchases() {
        if (TextUtils.isEmpty(userId)) {
            failWithError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(),
                "User ID cannot be null or empty."
            );

            return;
        }

        // Asks the store for owned purchases of the in-app product type; the result arrives in
        // purchasesQueryListener.
        store.fetchPurchases("inapp", purchasesQueryListener);
    }

    /**
     * Records every owned purchase, then keeps only those whose payload matches this user. A
     * payload that fails to parse names no user, so that purchase is dropped too.
     */
    private BillingApi.PurchaseListCallback purchasesQueryListener = new BillingApi.PurchaseListCallback() {
        @Override
        public void onResult(@NonNull final ErrorDetail error, @Nullable final List<OneStorePurchase> purchases) {
            // A failed store query ends the whole flow with no purchase list, and no later stage
            // runs.
            if (error.isFailure()) {
                failWithResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(),
                    "Query purchases failed.", error
                );

                return;
            }

            if (purchases != null) {
                for (final OneStorePurchase purchase : purchases) {
                    final String purchaseId = purchase.getPurchaseId();
                    final String productId = purchase.getProductId();

                    // The product id is recorded before the user check, so productIds also keeps
                    // purchases that are removed just below.
                    productIds.put(purchaseId, productId);
                    // The qualified name is needed because the callback parameter named purchases
                    // shadows the field.
                    ReprocessPurchasesFlow.this.purchases.put(purchaseId, purchase);

                    try {
                        final OneStoreRequest request = new OneStoreRequest(purchase.getDeveloperPayload());
                        if (request.matchesUserId(userId)) {
                            // Price and payment sequence are trusted from the payload only when it
                            // also carries this app's sequence and service zone; otherwise the
                            // price is filled from the product details later.
                            final boolean usesDeveloperPayload = request.matchesAppSequence(
                                config.getAppSequence(), config.getServiceZone()
                            );

                            if (usesDeveloperPayload) {
                                final String price = request.getPrice();
                                final String paymentSequence = request.getPaymentSequence();

                                // Empty values are not stored, which leaves room for the
                                // product-details price to fill the gap.
                                if (!TextUtils.isEmpty(price)) {
                                    prices.put(purchaseId, price);
                                }

                                if (!TextUtils.isEmpty(paymentSequence)) {
                                    paymentSeqs.put(purchaseId, paymentSequence);
                                }
                            }
                        } else {
                            // A payload that names another user drops the purchase from the
                            // working set.
                            ReprocessPurchasesFlow.this.purchases.remove(purchaseId);
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        ReprocessPurchasesFlow.this.purchases.remove(purchaseId);
                    }
                }
            }

            // This is reached even when the store returned no list, so records saved earlier can
            // still be reloaded further down the chain.
            queryRegisteredItems();
        }
    };

    /**
     * With no purchases for this user there is nothing to match, so both server and store lookups
     * are skipped and the flow goes straight on to reservation.
     */
    private void queryRegisteredItems() {
        if (purchases.isEmpty()) {
            reserveOrders();
        } else {
            // Fetches the items registered on the server; the answer arrives in
            // itemsQueryListener.
            client.getProductsAsyncWithFlag(itemsQueryListener, false);
        }
    }

    /**
     * Links each purchase to a server item by comparing the item's market id with the purchase's
     * product id. Every item is checked against every entry in productIds, so two purchases of one
     * product both receive that item's sequence.
     */
    private IapService.ProductsCallback itemsQueryListener = new IapService.ProductsCallback() {
        @Override
        public void onComplete(@NonNull final ResultStatus status, @Nullable final List<ItemInfo> itemInfos) {
            // A failed item query ends the flow with the server status attached and no purchase
            // list.
            if (status.isError()) {
                failWithResponse(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(),
                    "Failed to query items registered on the server.", status
                );

                return;
            }

            if (itemInfos != null) {
                for (final ItemInfo itemInfo : itemInfos) {
                    final String marketItemId = itemInfo.getMarketItemId();
                    for (final String purchaseId : productIds.keySet()) {
                        final String productId = productIds.get(purchaseId);
                        if (marketItemId.equals(productId)) {
                            productSeqs.put(purchaseId, itemInfo.getItemSeq());
                        }
                    }
                }
            }

            queryProductDetails();
        }
    };

    /**
     * Collects the distinct product ids of the kept purchases so each product is looked up only
     * once. Two purchases of product A and one of product B give a query for two ids.
     */
    private void queryProductDetails() {
        final Set<String> productIdSet = new HashSet<>();
        for (final String purchaseId : purchases.keySet()) {
            final OneStorePurchase purchase = purchases.get(purchaseId);
            productIdSet.add(purchase.getProductId());
        }

        // With no ids to ask about, the store query is skipped.
        if (productIdSet.isEmpty()) {
            reserveOrders();
        } else {
            final List<String> productIds = new ArrayList<>(productIdSet);

            final ProductQuery query = ProductQuery.builder()
                .setProductIds(productIds)
                .setProductType("inapp")
                .build();

            store.fetchProducts(query, productDetailsListener);
        }
    }

    /**
     * Fills in prices from store product details for purchases whose payload gave none.
     */
    private BillingApi.ProductCallback productDetailsListener = new BillingApi.ProductCallback() {
        @Override
        public void onResult(@NonNull final ErrorDetail error, @Nullable final List<OneStoreProductDetail> details) {
            // A failed details query ends the whole flow, just as a failed purchase query does.
            if (error.isFailure()) {
                failWithResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(),
                    "Query product details failed.", error
                );

                return;
            }

            if (details != null) {
                for (final OneStoreProductDetail detail : details) {
                    final String productId = detail.getProductId();

                    for (final String purchaseId : productIds.keySet()) {
                        // A price already taken from the payload wins. If the payload said 1000
                        // and the store lists 1100, the map keeps 1000, while a purchase with no
                        // payload price receives 1100.
                        if (!prices.containsKey(purchaseId)) {
                            final String purchaseProductId = productIds.get(purchaseId);

                            if (productId.equals(purchaseProductId)) {
                                prices.put(purchaseId, detail.getPrice());
                            }
                        }
                    }
                }
            }

            reserveOrders();
        }
    };

    /**
     * Reserves an order on the server for each purchase. The result supplies the payment sequence,
     * item sequence and access token that the later stages need.
     */
    private void reserveOrders() {
        // An empty working set still moves on through the chain instead of returning here.
        if (purchases.isEmpty()) {
            verifyPurchases();

            return;
        }

        if (TextUtils.isEmpty(userId)) {
            failWithError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(),
                "User ID cannot be null or empty."
            );

            return;
        }

        // Reservation calls block, so they run on the executor rather than on the callback thread
        // that reached this point.
        runAsync(new Runnable() {
            @Override
            public void run() {
                for (final String purchaseId : purchases.keySet()) {
                    if (results.containsKey(purchaseId)) {
                        // A failure has already been recorded for this purchase.
                        continue;
                    }

                    final String productId = productIds.get(purchaseId);
                    // This may be null when the payload carried no payment sequence; it is passed
                    // to the reservation as is.
                    final String paymentSeq = paymentSeqs.get(purchaseId);

                    // Without a product id the reservation cannot name an item, so only this
                    // purchase fails and the loop goes on.
                    if (TextUtils.isEmpty(productId)) {
                        final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                        results.put(purchaseId, ResultFactory.createResult(errorCode,
                            "Product ID cannot be null or empty."
                        ));

                        logFailure(purchaseId, errorCode, "Product ID cannot be null or empty.");

                        continue;
                    }

                    // Send a request to the server.
                    final ReserveParams params = ReserveParams.newBuilder()
                        .setPaymentSeq(paymentSeq)
                        .setItemId(productId)
                        .setUserId(userId)
                        .setCountryCode(config.getCountryCode()).build();

                    try {
                        // A blocking server call; a failure is reported as IapException carrying
                        // the server status.
                        final ReservationResult result = client.getProductDetail(params);
                        // The reservation's values replace the earlier payment and item sequences
                        // for this purchase.
                        paymentSeqs.put(purchaseId, result.getPaymentSeq());
                        productSeqs.put(purchaseId, result.getItemSeq());
                        accessTokens.put(purchaseId, result.getAccessToken());
                    } catch (final IapException e) {
                        final int errorCode = InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode();

                        // A failed reservation marks this purchase only; the others are still
                        // reserved and verified.
                        results.put(purchaseId, ResultFactory.createResult(errorCode,
                            "Purchase reservation failed.", e.getStatus()));

                        logFailureWithResponse(purchaseId, errorCode,
                            "Purchase reservation failed.", e.getStatus());
                    }
                }

                // Verification is started from inside the executor task, after every purchase has
                // had its reservation attempt.
                verifyPurchases();
            }
        });
    }

    /**
     * Verifies each purchase's receipt and signature with the server and keeps the purchase token
     * it returns.
     */
    private void verifyPurchases() {
        if (TextUtils.isEmpty(userId)) {
            failWithError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(),
                "User ID cannot be null or empty."
            );

            return;
        }

        // With nothing to verify, the flow still moves on to saving and reloading.
        if (purchases.isEmpty()) {
            savePurchases();

            return;
        }

        runAsync(new Runnable() {
            @Override
            public void run() {
                for (final String purchaseId : purchases.keySet()) {
                    if (results.containsKey(purchaseId)) {
                        // A failure has already been recorded for this purchase.
                        continue;
                    }

                    final OneStorePurchase purchase = purchases.get(purchaseId);

                    // This check and the two below it fail the purchase before any server call is
                    // made, whenever a value the request needs is absent.
                    if (purchase == null) {
                        final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                        results.put(purchaseId, ResultFactory
                            .createResult(errorCode, "Purchase data cannot be null."));

                        logFailure(purchaseId, errorCode, "Purchase data cannot be null.");

                        continue;
                    }

                    final String paymentSeq = paymentSeqs.get(purchaseId);

                    if (TextUtils.isEmpty(paymentSeq)) {
                        final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                        results.put(purchaseId, ResultFactory
                            .createResult(errorCode, "Payment sequence cannot be null or empty."));

                        logFailure(purchaseId, errorCode, "Payment sequence cannot be null or empty.");

                        continue;
                    }

                    final String price = prices.get(purchaseId);

                    if (TextUtils.isEmpty(price)) {
                        final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                        results.put(purchaseId, ResultFactory
                            .createResult(errorCode, "Price cannot be null or empty."));

                        logFailure(purchaseId, errorCode, "Price cannot be null or empty.");

                        continue;
                    }

                    // Send a request to the server.
                    try {
                        // The stored receipt is re-parsed into JSON for the request; text that
                        // cannot be parsed lands in the JSONException branch as a per-purchase
                        // failure.
                        final JSONObject purchaseJson = new JSONObject(purchase.getPurchaseJson());
                        final PurchaseVerifyData data = PurchaseVerifyData.builder()
                            .setAppSeq(config.getAppSequence())
                            .setPaymentSeq(paymentSeq)
                            .setReceipt(purchaseJson)
                            .setSignature(purchase.getSignature())
                            .setPrice(price)
                            .setCurrency("KRW")
                            .setUserKey(userId)
                            .build();

                        final com.pridalio.android.iap.api.PurchaseInfo info = client.verifyPurchase(data);
                        // A purchase token present in the map is what later marks the purchase as
                        // verified for the save, consume and finish stages.
                        purchaseTokens.put(purchaseId, info.getPurchaseToken());
                    } catch (final IapException e) {
                        final int errorCode = InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode();

                        results.put(purchaseId, ResultFactory
                            .createResult(errorCode, "Purchase verification failed.", e.getStatus()));

                        logFailureWithResponse(purchaseId, errorCode,
                            "Purchase verification failed.", e.getStatus());
                    } catch (final JSONException e) {
                        final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                        results.put(purchaseId, ResultFactory
                            .createResult(errorCode, "JSON parse error."));

                        logFailure(purchaseId, errorCode, "JSON parse error.");
                    }
                }

                // Called on the executor thread, so saving, reloading and starting the consume
                // stage all run there as well.
                savePurchases();
            }
        });
    }

    /**
     * Persists each purchase that has every value a later retry would need. Any purchase missing
     * one of the six checked values gets its own error and is not written.
     */
    private void savePurchases() {
        if (TextUtils.isEmpty(userId)) {
            failWithError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(),
                "User ID cannot be null or empty."
            );

            return;
        }

        // This runs synchronously on whatever thread called it, so no other stage can touch the
        // maps while the loop runs.
        for (final String purchaseId : purchases.keySet()) {
            if (results.containsKey(purchaseId)) {
                // A failure has already been recorded for this purchase.
                continue;
            }

            final OneStorePurchase purchase = purchases.get(purchaseId);

            if (purchase == null) {
                final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                results.put(purchaseId, ResultFactory.createResult(errorCode,
                    "Purchase data cannot be null."));
                logFailure(purchaseId, errorCode, "Purchase data cannot be null.");

                continue;
            }

            final String paymentSeq = paymentSeqs.get(purchaseId);

            if (TextUtils.isEmpty(paymentSeq)) {
                final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                results.put(purchaseId, ResultFactory
                    .createResult(errorCode, "Payment sequence cannot be null or empty."));
                logFailure(purchaseId, errorCode,
                    "Payment sequence cannot be null or empty.");

                continue;
            }

            final String price = prices.get(purchaseId);

            if (TextUtils.isEmpty(price)) {
                final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                results.put(purchaseId, ResultFactory
                    .createResult(errorCode, "Price cannot be null or empty."));
                logFailure(purchaseId, errorCode,
                    "Price cannot be null or empty.");

                continue;
            }

            final String productSeq = productSeqs.get(purchaseId);

            if (TextUtils.isEmpty(productSeq)) {
                final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                results.put(purchaseId, ResultFactory
                    .createResult(errorCode, "Product sequence cannot be null or empty."));
                logFailure(purchaseId, errorCode,
                    "Product sequence cannot be null or empty.");

                continue;
            }

            final String purchaseToken = purchaseTokens.get(purchaseId);

            if (TextUtils.isEmpty(purchaseToken)) {
                final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                results.put(purchaseId, ResultFactory
                    .createResult(errorCode, "Purchase token cannot be null or empty."));
                logFailure(purchaseId, errorCode,
                    "Purchase token cannot be null or empty.");

                continue;
            }

            final String accessToken = accessTokens.get(purchaseId);

            if (TextUtils.isEmpty(accessToken)) {
                final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                results.put(purchaseId, ResultFactory
                    .createResult(errorCode, "Access token cannot be null or empty."));
                logFailure(purchaseId, errorCode,
                    "Access token cannot be null or empty.");

                continue;
            }

            // Only purchases that passed every check above reach the database.
            localStore.savePurchase(purchase, userId, paymentSeq, price,
                productSeq, purchaseToken, accessToken, config.getServiceZone());
        }

        loadStoredPurchases();
    }

    /**
     * Reads back every stored record for this user and service zone. That covers the rows just
     * saved and any rows saved earlier that were never deleted, so they go through consume and
     * finish again.
     */
    private void loadStoredPurchases() {
        if (TextUtils.isEmpty(userId)) {
            failWithError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(),
                "User ID cannot be null or empty."
            );

            return;
        }

        final JSONArray jsonArray = localStore.getPurchases(userId, config.getServiceZone());

        // A null or empty array adds nothing, and the flow moves on to consumption with the
        // current working set.
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getString throws when a key is missing, so a record lacking any of these
                    // fields is skipped as a whole.
                    final String purchaseData = jsonObject.getString("purchaseData");
                    final String purchaseSignature = jsonObject.getString("purchaseSignature");
                    final String productSeq = jsonObject.getString("productSeq");
                    final String paymentSeq = jsonObject.getString("paymentSeq");
                    final String price = jsonObject.getString("price");
                    final String purchaseToken = jsonObject.getString("purchaseToken");
                    final String accessToken = jsonObject.getString("accessToken");

                    final OneStorePurchase purchase = new OneStorePurchase(purchaseData, purchaseSignature);
                    final String productId = purchase.getProductId();
                    final String purchaseId = purchase.getPurchaseId();

                    // A purchase that already has a recorded failure is not revived, so its error
                    // stands. For any other purchase the stored values replace the in-memory ones.
                    if (!results.containsKey(purchaseId)) {
                        // If the failure is not already notified, reprocess this purchase again.
                        purchases.put(purchaseId, purchase);
                        productSeqs.put(purchaseId, productSeq);
                        paymentSeqs.put(purchaseId, paymentSeq);
                        prices.put(purchaseId, price);
                        productIds.put(purchaseId, productId);
                        purchaseTokens.put(purchaseId, purchaseToken);
                        accessTokens.put(purchaseId, accessToken);
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        consumePurchases();
    }

    /**
     * Consumes each remaining purchase in the store. The store answers through callbacks, so the
     * worker thread waits on a latch until every purchase has been counted.
     */
    private void consumePurchases() {
        if (purchases.isEmpty()) {
            finishPurchases();

            return;
        }

        runAsync(new Runnable() {
            @Override
            public void run() {
                // The latch is sized to the whole working set, so every path below counts down
                // exactly once per purchase. With three purchases, one already failed, the count
                // drops to two at once and reaches zero after both consume callbacks.
                final CountDownLatch latch = new CountDownLatch(purchases.size());

                for (final String purchaseId : purchases.keySet()) {
                    if (results.containsKey(purchaseId)) {
                        // A failure has already been recorded for this purchase.
                        latch.countDown();

                        continue;
                    }

                    final OneStorePurchase purchase = purchases.get(purchaseId);

                    if (purchase == null) {
                        final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                        results.put(purchaseId, ResultFactory.createResult(errorCode,
                            "Purchase data cannot be null."));
                        logFailure(purchaseId, errorCode, "Purchase data cannot be null.");
                        latch.countDown();

                        continue;
                    }

                    final String purchaseToken = purchaseTokens.get(purchaseId);

                    // A purchase that was never verified has no token, and it is not consumed.
                    if (TextUtils.isEmpty(purchaseToken)) {
                        final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                        results.put(purchaseId, ResultFactory
                            .createResult(errorCode, "Purchase token cannot be null or empty."));
                        logFailure(purchaseId, errorCode,
                            "Purchase token cannot be null or empty.");
                        latch.countDown();

                        continue;
                    }

                    // A fresh listener per purchase captures that purchase's id, so each outcome
                    // is written against the right key.
                    final BillingApi.ConsumeListener consumeListener = new BillingApi.ConsumeListener() {
                        @Override
                        public void onResult(@NonNull final ErrorDetail error, @Nullable final OneStorePurchase purchase) {
                            // A consume failure is kept with the store's error detail attached,
                            // and finishPurchases later skips this purchase.
                            if (error.isFailure()) {
                                final int errorCode = InAppExceptionType.INAPP_CONSUME_ERROR.getErrorCode();

                                results.put(purchaseId, ResultFactory
                                    .createResult(errorCode, "Consumption failed.", error));

                                logFailure(purchaseId, errorCode, "Consumption failed.");
                                latch.countDown();
                            } else {
                                latch.countDown();
                            }
                        }
                    };

                    // Send a request to the store asynchronously.
                    store.consume(purchase, consumeListener);
                }

                try {
                    // Blocks the worker thread until every purchase has counted down. If the wait
                    // is interrupted, the trace is printed and the flow goes on to finish anyway.
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                finishPurchases();
            }
        });
    }

    /**
     * Tells the server each consumed purchase is finished, then removes its local record.
     */
    private void finishPurchases() {
        if (purchases.isEmpty()) {
            notifyResults();

            return;
        }

        runAsync(new Runnable() {
            @Override
            public void run() {
                for (final String purchaseId : purchases.keySet()) {
                    if (results.containsKey(purchaseId)) {
                        // A failure has already been recorded for this purchase.
                        continue;
                    }

                    // This check and the two below it refuse a server call that would lack the
                    // payment sequence, access token or purchase token.
                    final String paymentSeq = paymentSeqs.get(purchaseId);

                    if (TextUtils.isEmpty(paymentSeq)) {
                        final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                        results.put(purchaseId, ResultFactory
                            .createResult(errorCode, "Payment sequence cannot be null or empty."));
                        logFailure(purchaseId, errorCode,
                            "Payment sequence cannot be null or empty.");

                        continue;
                    }

                    final String accessToken = accessTokens.get(purchaseId);

                    if (TextUtils.isEmpty(accessToken)) {
                        final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                        results.put(purchaseId, ResultFactory
                            .createResult(errorCode, "Access token cannot be null or empty."));
                        logFailure(purchaseId, errorCode,
                            "Access token cannot be null or empty.");

                        continue;
                    }

                    final String purchaseToken = purchaseTokens.get(purchaseId);

                    if (TextUtils.isEmpty(purchaseToken)) {
                        final int errorCode = InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode();

                        results.put(purchaseId, ResultFactory
                            .createResult(errorCode, "Purchase token cannot be null or empty."));
                        logFailure(purchaseId, errorCode,
                            "Purchase token cannot be null or empty.");

                        continue;
                    }

                    // Send a request to the server.
                    final PaymentStatus status = PaymentStatus.builder()
                        .setPaymentSeq(paymentSeq)
                        .setAccessToken(accessToken)
                        .setPurchaseStatus("FINISH")
                        .build();

                    try {
                        client.changePaymentStatus(status);
                        // The local record is keyed on the order id (PurchaseDatabase).
                        localStore.deletePurchase(purchases.get(purchaseId).getOrderId());
                    } catch (final IapException e) {
                        final ResultStatus resultStatus = e.getStatus();

                        // These server codes still remove the stored purchase.
                        switch (resultStatus.getCode()) {
                            case 5024:
                            case 5025:
                                localStore.deletePurchase(purchases.get(purchaseId).getOrderId());
                                break;
                            default:
                                break;
                        }

                        final int errorCode = InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode();

                        results.put(purchaseId, ResultFactory.createResult(errorCode,
                            "Purchase finish failed.", resultStatus));

                        logFailureWithResponse(purchaseId, errorCode,
                            "Purchase finish failed.", e.getStatus());
                    }
                }

                notifyResults();
            }
        });
    }

    /**
     * Builds one result for each purchase in the working set. A purchase with no recorded failure
     * is reported with code 0.
     */
    private void notifyResults() {
        final List<PurchaseResult> resultList = new ArrayList<>();

        for (final String purchaseId : purchases.keySet()) {
            IapResult result = results.get(purchaseId);

            if (result == null) {
                result = ResultFactory.createResult(0,
                    "Purchase successful.");
            }

            final String paymentSeq = paymentSeqs.get(purchaseId);

            // A missing payment or item sequence replaces whatever result was recorded. When both
            // are missing, the item-sequence message is the one kept, because it is checked
            // second.
            if (TextUtils.isEmpty(paymentSeq)) {
                result = ResultFactory.createResult(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(),
                    "Payment sequence cannot be null or empty.");
            }

            final String productSeq = productSeqs.get(purchaseId);

            if (TextUtils.isEmpty(productSeq)) {
                result = ResultFactory.createResult(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(),
                    "Product sequence cannot be null or empty.");
            }

            final String productId = productIds.get(purchaseId);
            final String price = prices.get(purchaseId);
            final String purchaseToken = purchaseTokens.get(purchaseId);

            // Builder values are passed exactly as written, with the fixed currency code; a
            // purchase that failed early may carry null fields here.
            final PurchaseInfo purchaseInfo = PurchaseInfo.builder()
                .setProductSeq(paymentSeq)
                .setProductId(productSeq)
                .setProductName(productId)
                .setPrice(price)
                .setPriceCurrencyCode("KRW")
                .setPurchaseToken(purchaseToken)
                .build();

            resultList.add(new PurchaseResult(result, purchaseInfo));
        }

        // The flow-level result has code 0 even when individual purchases failed; each purchase's
        // own outcome is in its PurchaseResult.
        deliverResult(ResultFactory.createResult(0,
            "Purchase flow successful."), resultList);
    }

    /**
     * This helper and the two after it end the whole flow: they log the error with its source,
     * then deliver it with a null purchase list.
     */
    private void failWithError(final int errorCode, @NonNull final String message) {
        LogReporter.logIapError(LOG_TAG, errorCode, message, config);

        deliverResult(ResultFactory.createResult(errorCode, message), null);
    }

    private void failWithResult(final int errorCode, @NonNull final String message, @NonNull final ErrorDetail error) {
        LogReporter.logOneStoreError(LOG_TAG, errorCode, message, error, config);

        deliverResult(ResultFactory.createResult(errorCode, message, error), null);
    }

    private void failWithResponse(final int errorCode, @NonNull final String message, @NonNull final ResultStatus status) {
        LogReporter.logMobillError(LOG_TAG, errorCode, message, status, config);

        deliverResult(ResultFactory.createResult(errorCode, message, status), null);
    }

    /**
     * The single exit of the flow. It is called once, either from a failure helper or from
     * notifyResults, on whatever thread reached it.
     */
    private void deliverResult(@NonNull final IapResult result, @Nullable final List<PurchaseResult> purchaseList) {
        // The flow ends here: its executor takes no more stages and lets its thread go.
        executor.shutdown();
        // The listener is always invoked on the UI thread, whichever thread delivered the result.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIncompletePurchases(result, purchaseList);
                }
            }
        });
    }

    /**
     * Gathers whatever is known about the purchase so far, some of it possibly null, so the log
     * shows how far it got before failing.
     */
    private void logFailure(@NonNull final String purchaseId, final int errorCode, @NonNull final String errorMessage) {
        final String productId = productIds.get(purchaseId);
        final String productSeq = productSeqs.get(purchaseId);
        final String price = prices.get(purchaseId);
        final String paymentSeq = paymentSeqs.get(purchaseId);
        final String purchaseToken = purchaseTokens.get(purchaseId);
        final OneStorePurchase purchase = purchases.get(purchaseId);

        LogReporter.logIapError(LOG_TAG, errorCode, errorMessage, config, userId, productId,
            productSeq, price, paymentSeq, purchase, purchaseToken
        );
    }

    /**
     * Same as logFailure, but with the server's status attached, for failed reservation,
     * verification and finish calls.
     */
    private void logFailureWithResponse(@NonNull final String purchaseId, final int errorCode,
                                        @NonNull final String errorMessage, @NonNull final ResultStatus status) {
        final String productId = productIds.get(purchaseId);
        final String productSeq = productSeqs.get(purchaseId);
        final String price = prices.get(purchaseId);
        final String paymentSeq = paymentSeqs.get(purchaseId);
        final String purchaseToken = purchaseTokens.get(purchaseId);
        final OneStorePurchase purchase = purchases.get(purchaseId);

        LogReporter.logMobillError(LOG_TAG, errorCode, errorMessage, status, config, userId,
            productId, productSeq, price, paymentSeq, purchase, purchaseToken
        );
    }

    /**
     * Queues a stage on the single worker thread; stages queued this way run in the order they
     * were submitted.
     */
    private void runAsync(@NonNull final Runnable runnable) {
        executor.execute(runnable);
    }
}
