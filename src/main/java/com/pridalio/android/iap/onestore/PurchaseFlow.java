/*
 * Runs one OneStore in-app purchase as a chain of asynchronous steps, each started from the
 * previous step's listener. The steps are: check billing availability (logging in if needed), find
 * the item on the server, look for an unconsumed store purchase of it, get the price, reserve a
 * payment on the server, open the store purchase, verify the receipt on the server, save it
 * locally, consume it in the store and report it finished to the server. The steps share state
 * through mutable fields that start sets and later steps fill in, so each step checks the fields
 * it needs before using them. A failure stops the chain through notifyError and success ends in
 * notifySuccess; both deliver through notifyCallback and ThreadUtil.runOnUiThread. An unconsumed
 * earlier purchase resumes the flow at verification instead of opening the store purchase again.
 */
package com.pridalio.android.iap.onestore;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.StoreApi;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.StoreConfig;
import com.pridalio.android.iap.api.IapService;
import com.pridalio.android.iap.api.ItemInfo;
import com.pridalio.android.iap.api.PaymentStatus;
import com.pridalio.android.iap.api.PurchaseInfo;
import com.pridalio.android.iap.api.PurchaseVerifyData;
import com.pridalio.android.iap.api.ReservationResult;
import com.pridalio.android.iap.api.ReserveParams;
import com.pridalio.android.iap.api.ResultStatus;
import com.pridalio.android.iap.util.ResultFactory;
import com.pridalio.android.iap.util.ThreadUtil;
import com.pridalio.android.iap.onestore.billing.BillingApi;
import com.pridalio.android.iap.onestore.billing.PurchaseParams;
import com.pridalio.android.iap.onestore.billing.ProductQuery;
import com.pridalio.android.iap.onestore.billing.model.ErrorDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStorePurchase;
import com.pridalio.android.iap.onestore.billing.model.OneStoreProductDetail;
import com.pridalio.android.iap.onestore.database.PurchaseDatabase;
import com.pridalio.android.iap.onestore.logger.LogReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseFlow {
    private static final String TAG = "PurchaseFlow";

    @NonNull
    private final StoreConfig appInfo;
    @NonNull
    private final IapService mobillApi;
    @NonNull
    private final BillingApi oneStoreBilling;
    @NonNull
    private final PurchaseDatabase purchaseStorage;

    /**
     * Used to show the store login and purchase screens; if it is null, those steps fail with a
     * developer error.
     */
    @Nullable
    private Activity activity;
    /**
     * Written into the developer payload, and compared with the payload of an unconsumed purchase
     * so that a purchase made by another user stops the flow.
     */
    @Nullable
    private String userId;
    /**
     * 결제 창을 띄우기 위한 상품 고유 ID
     */
    @Nullable
    private String productId;
    /**
     * IAP Server에 등록된 상품 고유 ID
     */
    @Nullable
    private String productSeq;
    /**
     * 상품 결제 정보를 예약 후 받은 결제 고유 번호
     */
    @Nullable
    private String paymentSeq;
    /**
     * 상품 결제 정보를 예약 후 받은 접근 권한 토큰
     */
    @Nullable
    private String accessToken;
    /**
     * 원스토어에 등록된 상품 가격
     */
    @Nullable
    private String price;

    /**
     * InApp Purchase 종료를 위한 정보들
     */
    @Nullable
    private OneStorePurchase purchaseData;
    /**
     * Token returned by the server after verification. It is separate from the store's purchase
     * token, which is sent to the server as the signature.
     */
    @Nullable
    private String purchaseToken;

    /**
     * Set in start and read only when a queued result runs.
     */
    @Nullable
    private StoreApi.PurchaseCallback callback;

    /**
     * Passed to both authenticate and purchase.
     */
    private int requestCode;

    PurchaseFlow(@NonNull StoreConfig appInfo,
                 @NonNull IapService mobillApi,
                 @NonNull BillingApi oneStoreBilling,
                 @NonNull PurchaseDatabase purchaseStorage
    ) {
        this.appInfo = appInfo;
        this.mobillApi = mobillApi;
        this.oneStoreBilling = oneStoreBilling;
        this.purchaseStorage = purchaseStorage;
    }

    /**
     * 상품 결제 흐름을 시작합니다.
     *
     * @param userId      사용자의 고유 ID
     * @param productSeq  구매하려는 ProductInfo 객체의 productSeq
     * @param callback    결제 결과를 전달받을 콜백
     */
    void start(@NonNull Activity activity,
               @NonNull String productSeq,
               @NonNull String userId,
               int requestCode,
               @NonNull StoreApi.PurchaseCallback callback) {
        // Every step reads these fields rather than parameters, so they must be set before
        // initBilling starts the chain.
        this.activity = activity;
        this.productSeq = productSeq;
        this.userId = userId;
        this.requestCode = requestCode;
        this.callback = callback;

        // These values are only logged as the flow's start event.
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("appSeq", appInfo.getAppSequence());
        eventParams.put("appName", appInfo.getUserKey());
        eventParams.put("serviceZone", appInfo.getServiceZone());
        eventParams.put("storeCode", appInfo.getStoreCode());
        eventParams.put("userId", userId);
        eventParams.put("productSeq", productSeq);

        LogReporter.logEvent(TAG, "Initiate PurchaseFlow", eventParams);

        initBilling();
    }

    /**
     * Step #.1
     * 원스토어 결제 모듈을 초기화합니다.
     */
    private void initBilling() {
        // Step 1 entry point; the result arrives in initListener.
        oneStoreBilling.checkAvailable(initListener);
    }

    /**
     * On success, login is skipped and the flow goes straight to step 2. ErrorDetail is an enum,
     * so the switch below chooses among its constants.
     */
    private BillingApi.InitListener initListener = new BillingApi.InitListener() {
        @Override
        public void onResult(@NonNull ErrorDetail result) {
            if (!result.isError()) {
                queryRegisteredItems();
                return;
            }

            // 원스토어 결제 모듈 초기화 중 다음 상황을 처리합니다.
            // * 원스토어 계정 로그인이 필요한 경우 로그인을 요청합니다.
            // * 결제 모듈 초기화에 문제가 있는 경우 오류를 전달합니다.
            switch (result) {
                // A store app that needs an update ends the flow with its own error code.
                case RESULT_NEED_UPDATE:
                    onNeedUpdate(result);
                    break;
                // Requests a login instead of failing; after a successful login, loginListener
                // resumes at step 2.
                case RESULT_NEED_LOGIN:
                    requestLogin();
                    break;
                // Any other initialization error ends the flow.
                default:
                    notifyError(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "Billing is not supported.", result);
                    break;
            }
        }
    };

    private void onNeedUpdate(@NonNull ErrorDetail result) {
        notifyError(InAppExceptionType.INAPP_ONESTORE_NEED_UPDATE.getErrorCode(), "OneStore service app needs to be installed or updated.", result);
    }

    private void requestLogin() {
        // start stores the activity as given, so a null here ends the flow with a developer error.
        if (activity == null) {
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), "Activity cannot be null.");
            return;
        }

        oneStoreBilling.authenticate(activity, requestCode, loginListener);
    }

    /**
     * Success calls release on the billing API and then continues at step 2. A cancel maps to the
     * USER_CANCEL code, and every other error maps to a generic login failure.
     */
    private BillingApi.AuthCallback loginListener = new BillingApi.AuthCallback() {
        @Override
        public void onResult(@NonNull ErrorDetail result) {
            if (!result.isError()) {
                oneStoreBilling.release();
                queryRegisteredItems();
                return;
            }

            // 원스토어 계정 로그인 중 다음 상황이 발생하면 오류를 전달합니다.
            // * 사용자가 원스토어 계정 로그인을 취소한 경우
            // * 원스토어 계정에 문제가 있는 경우
            switch (result) {
                case RESULT_USER_CANCELED:
                    notifyError(InAppExceptionType.USER_CANCEL.getErrorCode(), InAppExceptionType.USER_CANCEL.getMessage(), result);
                    break;
                default:
                    notifyError(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "OneStore login failed.", result);
                    break;
            }
        }
    };

    /**
     * Step #.2
     * IAP Server에 저장된 상품 정보를 확인합니다.
     */
    private void queryRegisteredItems() {
        // Fetches the whole server item list; itemsListener picks out the requested item.
        mobillApi.getProductsAsync(itemsListener);
    }

    /**
     * Compares productSeq with each item's sequence ignoring case and takes the first match; for
     * example, "ab1" matches an item with sequence "AB1". The matching item's market item ID
     * becomes productId, the ID used with the store.
     */
    private IapService.ProductsCallback itemsListener = new IapService.ProductsCallback() {
        @Override
        public void onComplete(@NonNull ResultStatus responseStatus, @Nullable List<ItemInfo> productList) {
            if (responseStatus.isError()) {
                notifyError(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(), "Failed to query items registered on the server.", responseStatus);
                return;
            }

            if (productList != null) {
                for (ItemInfo product : productList) {
                    if (productSeq.equalsIgnoreCase(product.getItemSeq())) {
                        productId = product.getMarketItemId();
                        queryPurchases();
                        return;
                    }
                }
            }

            // Reached when the list is null, empty or has no match.
            String message = String.format("Item(%s) unavailable.", productSeq);
            notifyError(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), message);
        }
    };

    /**
     * Step #.3
     * 원스토어 서버에 거래되지 않은(소비되지 않은) 결제 내역이 존재하는지 확인합니다.
     */
    private void queryPurchases() {
        // productId comes from the server item, so an item with an empty market ID ends the flow
        // here.
        if (TextUtils.isEmpty(productId)) {
            String message = "Product ID cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            String message = "User ID cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        // Asks the store for all "inapp" purchases; purchasesListener finds this product among
        // them.
        oneStoreBilling.fetchPurchases("inapp", purchasesListener);
    }

    /**
     * Looks for an unconsumed purchase of the same product, ignoring case. Only the first match is
     * examined; with no match, purchaseData stays null and the flow continues as a new purchase.
     */
    private BillingApi.PurchaseListCallback purchasesListener = new BillingApi.PurchaseListCallback() {
        @Override
        public void onResult(@NonNull ErrorDetail result, @Nullable List<OneStorePurchase> purchaseList) {
            if (result.isError()) {
                notifyError(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "Query purchases failed.", result);
                return;
            }

            if (purchaseList != null) {
                for (OneStorePurchase purchase : purchaseList) {
                    if (productId.equalsIgnoreCase(purchase.getProductId())) {
                        // Set before the payload is read, so even an unreadable payload makes
                        // launchPurchase skip the purchase screen and verify this purchase.
                        purchaseData = purchase;

                        // 이미 구매를 시도한 적이 있는 상품
                        try {
                            // Parses the developer payload that launchPurchase wrote. A parse
                            // failure is only printed, and the flow continues with price and
                            // paymentSeq unset.
                            OneStoreRequest request = new OneStoreRequest(purchase.getDeveloperPayload());
                            // A payload carrying another user ID stops the flow, and purchaseData
                            // stays set.
                            if (!request.matchesUserId(userId)) {
                                InAppExceptionType exception = InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT;
                                notifyError(exception.getErrorCode(), exception.getMessage());
                                return;
                            }

                            // Only a payload from the same app sequence and service zone supplies
                            // price and paymentSeq. Otherwise step 4 gets the price from the store
                            // and the reservation starts without a payment sequence.
                            if (request.matchesAppSequence(appInfo.getAppSequence(), appInfo.getServiceZone())) {
                                price = request.getPrice();
                                paymentSeq = request.getPaymentSequence();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }

            // Runs both when a purchase was found and when none was.
            queryProductDetails();
        }
    };

    /**
     * Step #.4
     * 원스토어 서버에 등록된 상품 가격정보를 확인합니다.
     */
    private void queryProductDetails() {
        // A price taken from a resumed purchase's payload makes the store query unnecessary.
        if (!TextUtils.isEmpty(price)) {
            reservePurchase();
            return;
        }

        if (TextUtils.isEmpty(productId)) {
            String message = "Product ID cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        List<String> productIds = new ArrayList<>();
        productIds.add(productId);

        ProductQuery query = ProductQuery.builder()
                .setProductIds(productIds)
                .setProductType("inapp")
                .build();
        // Queries only the one product ID; the result arrives in productDetailsListener.
        oneStoreBilling.fetchProducts(query, productDetailsListener);
    }

    /**
     * Takes the price of the first detail whose ID matches productId, ignoring case. A null list
     * or no match ends the flow.
     */
    private BillingApi.ProductCallback productDetailsListener = new BillingApi.ProductCallback() {
        @Override
        public void onResult(@NonNull ErrorDetail result, @Nullable List<OneStoreProductDetail> details) {
            if (result.isError()) {
                notifyError(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "Query product details failed.", result);
                return;
            }

            if (details != null) {
                for (OneStoreProductDetail detail : details) {
                    if (productId.equalsIgnoreCase(detail.getProductId())) {
                        price = detail.getPrice();
                        reservePurchase();
                        return;
                    }
                }
            }

            String message = String.format("Failed to get product(%s) details.", productId);
            notifyError(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), message);
        }
    };

    /**
     * Step #.5
     * IAP Server에 결제에 필요한 paymentSeq를 예약합니다.
     */
    private void reservePurchase() {
        // Reached both directly from step 4, when the price was already known, and from
        // productDetailsListener, so the needed fields are checked here again.
        if (TextUtils.isEmpty(userId)) {
            String message = "User ID cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(productId)) {
            String message = "Product ID cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        // paymentSeq is null for a fresh purchase, and for a resumed one it holds the sequence
        // read from the payload, which is then sent to the server.
        ReserveParams reserveParams = ReserveParams.newBuilder()
                .setPaymentSeq(paymentSeq)
                .setItemId(productId)
                .setUserId(userId)
                .setCountryCode(appInfo.getCountryCode())
                .build();
        mobillApi.getProductDetailAsync(reserveParams, reservationListener);
    }

    /**
     * The server's answer replaces paymentSeq and productSeq and supplies accessToken, which the
     * finish and cancel calls need later.
     */
    private IapService.ProductDetailCallback reservationListener = new IapService.ProductDetailCallback() {
        @Override
        public void onComplete(@NonNull ResultStatus responseStatus, @Nullable ReservationResult reservation) {
            if (responseStatus.isError()) {
                notifyError(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(), "Purchase reservation failed.", responseStatus);
                return;
            }

            if (reservation == null) {
                String message = "Reservation info cannot be null.";
                notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
                return;
            }

            paymentSeq = reservation.getPaymentSeq();
            productSeq = reservation.getItemSeq();
            accessToken = reservation.getAccessToken();

            launchPurchase();
        }
    };

    /**
     * Step #.6
     * 실제 결제를 진행합니다.
     */
    private void launchPurchase() {
        // A purchase found in step 3 was already paid in the store, so the purchase screen is
        // skipped and the flow goes straight to verification.
        if (purchaseData != null) {
            verifyPurchase();
            return;
        }

        if (activity == null) {
            String message = "Activity cannot be null.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            String message = "User ID cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(productId)) {
            String message = "Product ID cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(price)) {
            String message = "Price cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(paymentSeq)) {
            String message = "Payment sequence cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        // 거래 검증을 위한 append payload 설정
        OneStoreRequest request = OneStoreRequest.newBuilder()
                .setAppSequence(appInfo.getAppSequence())
                .setServiceZone(appInfo.getServiceZone())
                .setPaymentSequence(paymentSeq)
                .setPrice(price)
                .setUserId(userId)
                .build();

        // purchasesListener later reads the user ID, app sequence, service zone, price and payment
        // sequence back from this same JSON through OneStoreRequest.
        OneStoreSdk.log(TAG, "Developer Payload: " + request.toJson());
        PurchaseParams params = PurchaseParams.builder()
                .setProductId(productId)
                .setProductType("inapp")
                .setDeveloperPayload(request.toJson())
                .build();
        // The result arrives in purchaseListener.
        oneStoreBilling.purchase(activity, params, requestCode, purchaseListener);
    }

    /**
     * A user cancel goes to cancelPurchase, which reports the closed payment to the server; other
     * errors end the flow.
     */
    private BillingApi.PurchaseListener purchaseListener = new BillingApi.PurchaseListener() {
        @Override
        public void onResult(@NonNull ErrorDetail result, @Nullable OneStorePurchase purchase) {
            if (result.isError()) {
                switch (result) {
                    case RESULT_USER_CANCELED:
                        cancelPurchase();
                        break;

                    default:
                        notifyError(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "Purchase failed.", result);
                        break;
                }
                return;
            }

            // The store's purchase becomes the receipt source for step 7.
            purchaseData = purchase;
            verifyPurchase();
        }
    };

    /**
     * Step #.7
     * IAP Server에 거래 영수증과 사용자의 ID 정보를 전달하여 거래 성공 여부를 검증합니다.
     */
    private void verifyPurchase() {
        // Checked again because both launchPurchase and purchaseListener lead here.
        if (purchaseData == null) {
            String message = "Purchase data cannot be null.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            String message = "User ID cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(price)) {
            String message = "Price cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(paymentSeq)) {
            String message = "Payment sequence cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        // The store's purchase data must be JSON; otherwise the flow ends before the server is
        // called.
        JSONObject receipt;
        try {
            receipt = new JSONObject(purchaseData.getPurchaseData());
        } catch (JSONException e) {
            String message = "JSON parse error.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        // 거래 검증을 위한 정보 설정
        PurchaseVerifyData verifyData = PurchaseVerifyData.builder()
                .setAppSeq(appInfo.getAppSequence())
                .setPaymentSeq(paymentSeq)
                .setReceipt(receipt)
                .setSignature(purchaseData.getPurchaseToken())
                .setPrice(price)
                .setCurrency("KRW")
                .setUserKey(userId)
                .build();

        // The store purchase token is sent as the signature, the user ID as the user key and "KRW"
        // as the currency.
        mobillApi.verifyPurchaseAsync(verifyData, verifyListener);
    }

    private IapService.VerifyCallback verifyListener = new IapService.VerifyCallback() {
        @Override
        public void onComplete(@NonNull ResultStatus responseStatus, @Nullable PurchaseInfo verifyResult) {
            // A missing result is reported with the same code as a server error, passing along
            // responseStatus even when that status was not an error.
            if (responseStatus.isError() || verifyResult == null) {
                notifyError(InAppExceptionType.INAPP_VERIFY_SIGNATURE_ERROR.getErrorCode(), "Purchase verification failed.", responseStatus);
                return;
            }

            // The save, consume and finish steps all require this server token.
            purchaseToken = verifyResult.getPurchaseToken();

            savePurchase();
        }
    };

    /**
     * Step #.8
     * 사용자가 구매한 상품 정보를 저장합니다.
     */
    private void savePurchase() {
        // Every value to be stored must be present; a missing one ends the flow before anything is
        // written.
        if (purchaseData == null) {
            String message = "Purchase data cannot be null.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            String message = "User ID cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(paymentSeq)) {
            String message = "Payment Sequence cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(price)) {
            String message = "Price cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(productSeq)) {
            String message = "Product sequence cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(purchaseToken)) {
            String message = "Purchase token cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            String message = "Access token cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        // The record is written before consumption and deleted only in finishPurchase, so it stays
        // stored if consumption or the finish call fails.
        purchaseStorage.savePurchase(
                purchaseData, userId, paymentSeq, price, productSeq,
                purchaseToken, accessToken, appInfo.getServiceZone()
        );
        consumePurchase();
    }

    /**
     * Step #.9
     * 원스토어 거래 완료 목록에 해당 거래의 소비를 요청합니다.
     */
    private void consumePurchase() {
        if (purchaseData == null) {
            String message = "Purchase data cannot be null.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (purchaseToken == null) {
            String message = "Purchase token cannot be null.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        // Consumes the store purchase; the result arrives in consumeListener, and success leads to
        // step 10.
        oneStoreBilling.consume(purchaseData, consumeListener);
    }

    private BillingApi.ConsumeListener consumeListener = new BillingApi.ConsumeListener() {
        @Override
        public void onResult(@NonNull ErrorDetail result, @Nullable OneStorePurchase purchase) {
            if (result.isError()) {
                notifyError(InAppExceptionType.INAPP_CONSUME_ERROR.getErrorCode(), "Consumption failed.", result);
                return;
            }

            finishPurchase();
        }
    };

    /**
     * Step #.10 (Final Step)
     * IAP Server에 거래 완료 상태를 통지하고, 저장해 둔 거래 정보를 삭제합니다.
     */
    private void finishPurchase() {
        if (purchaseData == null) {
            String message = "Purchase data cannot be null.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(paymentSeq)) {
            String message = "Payment sequence cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (purchaseToken == null) {
            String message = "Purchase token cannot be null.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            String message = "Access token cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        // Reports the status "FINISH" with the payment sequence and access token from the
        // reservation.
        PaymentStatus status = PaymentStatus.builder()
                .setPaymentSeq(paymentSeq)
                .setAccessToken(accessToken)
                .setPurchaseStatus("FINISH")
                .build();
        mobillApi.changePaymentStatusAsync(status, new IapService.StatusCallback() {
            @Override
            public void onComplete(@NonNull ResultStatus responseStatus) {
                if (responseStatus.isError()) {
                    // For codes 5024 and 5025, the stored record is deleted even though the call
                    // failed; other error codes leave it stored. Both cases then report an error.
                    switch (responseStatus.getCode()) {
                        case 5024:
                        case 5025:
                            purchaseStorage.deletePurchase(purchaseData.getOrderId());
                            break;
                        default:
                            break;
                    }
                    notifyError(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(), "Purchase finish failed.", responseStatus);
                    return;
                }

                // Deletes by the store's order ID, the same key the 5024/5025 branch uses.
                purchaseStorage.deletePurchase(purchaseData.getOrderId());
                notifySuccess();
            }
        });
    }

    /**
     * 결제 창이 띄워진 상태에서 사용자가 결제를 취소한 경우, IAP Server에 취소 처리를 요청합니다.
     */
    private void cancelPurchase() {
        // Reached only from purchaseListener, when the user closes the purchase screen.
        if (TextUtils.isEmpty(paymentSeq)) {
            String message = "Payment sequence cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        // Without an access token, the server is not told and the cancel is reported directly.
        if (TextUtils.isEmpty(accessToken)) {
            String message = InAppExceptionType.USER_CANCEL.getMessage();
            notifyError(InAppExceptionType.USER_CANCEL.getErrorCode(), message, ErrorDetail.RESULT_USER_CANCELED);
            return;
        }

        PaymentStatus status = PaymentStatus.builder()
                .setPaymentSeq(paymentSeq)
                .setAccessToken(accessToken)
                .setPurchaseStatus("USER_CLOSE")
                .build();
        // The server's answer is ignored: both success and failure report USER_CANCEL.
        mobillApi.changePaymentStatusAsync(status, new IapService.StatusCallback() {
            @Override
            public void onComplete(@NonNull ResultStatus responseStatus) {
                String message = InAppExceptionType.USER_CANCEL.getMessage();
                notifyError(InAppExceptionType.USER_CANCEL.getErrorCode(), message, ErrorDetail.RESULT_USER_CANCELED);
            }
        });
    }

    private void notifySuccess() {
        // Checks the fields that the success result is built from.
        if (TextUtils.isEmpty(paymentSeq)) {
            String message = "Payment sequence cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(productSeq)) {
            String message = "Product sequence cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        if (TextUtils.isEmpty(purchaseToken)) {
            String message = "Purchase token cannot be null or empty.";
            notifyError(InAppExceptionType.INAPP_DEVELOPER_ERROR.getErrorCode(), message);
            return;
        }

        com.pridalio.android.iap.PurchaseInfo purchaseInfo = com.pridalio.android.iap.PurchaseInfo.builder()
                .setProductSeq(paymentSeq)
                .setProductId(productSeq)
                .setProductName(productId)
                .setPrice(price)
                .setPriceCurrencyCode("KRW")
                .setPurchaseToken(purchaseToken)
                .build();
        // Result code 0 marks success; error paths use InAppExceptionType codes instead.
        notifyCallback(ResultFactory.createResult(0, "Purchase flow successful."), purchaseInfo);
    }

    /**
     * The three overloads differ in their log call: plain developer errors, store ErrorDetail
     * errors and server ResultStatus errors. Each one logs the current flow fields and then
     * delivers a null purchase.
     */
    private void notifyError(int resultCode, @NonNull String message) {
        LogReporter.logIapError(TAG, resultCode, message, appInfo, userId, productId, productSeq, price, paymentSeq, purchaseData, purchaseToken);
        notifyCallback(ResultFactory.createResult(resultCode, message), null);
    }

    private void notifyError(int resultCode, @NonNull String message, @NonNull ErrorDetail detail) {
        LogReporter.logOneStoreError(TAG, resultCode, message, detail, appInfo, userId, productId, productSeq, price, paymentSeq, purchaseData, purchaseToken);
        notifyCallback(ResultFactory.createResult(resultCode, message, detail), null);
    }

    private void notifyError(int resultCode, @NonNull String message, @NonNull ResultStatus status) {
        LogReporter.logMobillError(TAG, resultCode, message, status, appInfo, userId, productId, productSeq, price, paymentSeq, purchaseData, purchaseToken);
        notifyCallback(ResultFactory.createResult(resultCode, message, status), null);
    }

    /**
     * Queued through ThreadUtil.runOnUiThread; the callback field is read when the runnable runs,
     * not when it is queued.
     */
    private void notifyCallback(@NonNull IapResult result, @Nullable com.pridalio.android.iap.PurchaseInfo purchase) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPurchase(result, purchase);
                }
            }
        });
    }
}
