package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.pridalio.android.iap.util.Preconditions;

import java.util.List;

/**
 * 제품 조회 및 결제 영수증 검증을 위한 API를 제공하는 인터페이스.
 */
public interface IapService {

    /**
     * 주어진 PurchaseVerify 정보로 결제 영수증(purchase receipt) 검증을 시도하고 구매 정보를 반환합니다. <p/>
     *
     * @param purchaseVerify 결제 영수증 검증에 필요한 구매 정보
     * @return 응답 정보
     */
    @NonNull
    @WorkerThread
    PurchaseInfo verifyPurchase(@NonNull PurchaseVerifyData purchaseVerify) throws IapException;

    /**
     * 상품 상세 조회 API. <p/>
     *
     * @return 응답 정보
     */
    @NonNull
    @WorkerThread
    ReservationResult getProductDetail(@NonNull ReserveParams param) throws IapException;

    /**
     * 상품 목록 조회 API. <p/>
     *
     * @return 아이템 정보 리스트
     */
    @NonNull
    @WorkerThread
    List<ItemInfo> getProducts() throws IapException;

    /**
     * 구매 내역 조회 API. <p/>
     *
     * @param paymentSeq 조회 구매 건에 대한 결제(주문) 고유 값
     * @return 유저가 구매한 아이템 정보 리스트
     */
    @NonNull
    @WorkerThread
    List<PurchaseInfo> getPurchases(@NonNull String paymentSeq) throws IapException;

    /**
     * 상품 목록 조회 API. <p/>
     *
     * @param isDetail 상세 정보 조회 여부
     * @return 아이템 정보 리스트
     */
    @NonNull
    @WorkerThread
    List<ItemInfo> getProductsWithFlag(boolean isDetail) throws IapException;

    /**
     * 결제 상태 변경 API입니다. <p/>
     *
     * @param purchaseStatus Payment Status
     */
    @WorkerThread
    void changePaymentStatus(@NonNull PaymentStatus purchaseStatus) throws IapException;

    /**
     * 비동기 결제 영수증 검증 요청 API. <p/>
     *
     * @param purchaseVerify      결제 영수증 검증에 필요한 구매 정보
     * @param verifyCallback 응답 처리용 콜백
     */
    void verifyPurchaseAsync(@NonNull PurchaseVerifyData purchaseVerify, @NonNull VerifyCallback verifyCallback);

    /**
     * 비동기 결제 상태 변경 API 입니다.
     *
     * @param purchaseStatus Payment Status
     * @param callback PaymentStatus callback
     */
    void changePaymentStatusAsync(@NonNull PaymentStatus purchaseStatus, @NonNull StatusCallback callback);

    /**
     * 비동기 상품 목록 조회 요청을 위한 API. <p/>
     *
     * @param callback 응답 처리용 콜백
     */
    void getProductsAsync(@NonNull ProductsCallback callback);

    /**
     * 비동기 상품 목록 조회 요청을 위한 API. <p/>
     *
     * @param callback 응답 처리용 콜백
     * @param isDetail 상세 정보 조회 여부
     */
    void getProductsAsyncWithFlag(@NonNull ProductsCallback callback, boolean isDetail);

    /**
     * 구매 소비 요청을 위한 API 입니다. <p/>
     *
     * @param purchase 소비할 구매
     */
    @WorkerThread
    void consumePurchase(@NonNull PurchaseInfo purchase) throws IapException;

    /**
     * 비동기 구매 소비 요청을 위한 API 입니다.
     *
     * @param purchase 소비할 구매
     * @param callback 응답 처리용 콜백
     */
    void consumePurchaseAsync(@NonNull PurchaseInfo purchase, @NonNull ConsumeCallback callback);

    /**
     * 비동기 상품 상세 조회 요청을 위한 API. <p/>
     *
     * @param param      조회 요청 정보
     * @param callback 응답 처리용 콜백
     */
    void getProductDetailAsync(@NonNull ReserveParams param, @NonNull ProductDetailCallback callback);

    /**
     * 비동기 구매 내역 조회 요청을 위한 API. <p/>
     *
     * @param paymentSeq 조회 구매 건에 대한 결제(주문) 고유 값
     * @param callback   응답 처리용 콜백
     */
    void getPurchasesAsync(@NonNull String paymentSeq, @NonNull PurchasesCallback callback);

    /**
     * Debug 모드 설정 <p/>
     *
     * @param isDebug Debug모드 여부
     */
    void setDebugMode(boolean isDebug);

    /**
     * Debug 모드 여부 <p/>
     */
    boolean isDebugMode();


    /**
     * Builds an HttpIapClient; appSeq and storeCode must be set, and serviceZone is "REAL" unless
     * it is changed.
     */
    class Builder {

        private String appSeq;
        private String storeCode;
        private String serviceZone = "REAL";

        /**
         * App별 고유 값. <p/>
         *
         * @param appSeq App Seq
         */
        public Builder setAppSeq(@NonNull String appSeq) {
            this.appSeq = appSeq;
            return this;
        }

        /**
         * 상점 코드. <p/>
         *
         * @param storeCode Store Code
         */
        public Builder setStoreCode(@NonNull String storeCode) {
            this.storeCode = storeCode;
            return this;
        }

        /**
         * 서비스 구분. <p/>
         * 지정하지 않을 경우, Default 값은 {@code REAL} 입니다.
         *
         * @param serviceZone 서비스 구분 값
         */
        public Builder setServiceZone(@NonNull String serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        /**
         * 설정된 정보로 {@link IapService} 객체를 생성합니다.
         *
         * @return {@link IapService} 객체
         */
        public IapService build() {
            // Each value is checked here, so a missing value fails at build time and not on the
            // first request.
            Preconditions.checkNotEmpty(this.appSeq, "App sequence cannot be null or empty.");
            Preconditions.checkNotEmpty(this.storeCode, "Store code cannot be null or empty.");
            Preconditions.checkNotEmpty(this.serviceZone, "Service zone cannot be null or empty.");

            return new HttpIapClient(this.appSeq, this.storeCode, this.serviceZone);
        }
    }

    /**
     * 영수증 검증 요청 비동기 요청 시 사용하는 콜백 인터페이스. <p/>
     * 반환 받은 {@link PurchaseInfo} 객체가 {@code null} 일 경우 {@link ResultStatus} 객체에 따라 처리하여 주시면 됩니다.
     *
     * @see com.pridalio.android.iap.api.IapService#verifyPurchaseAsync
     */
    interface VerifyCallback {
        void onComplete(@NonNull ResultStatus IapResult, @Nullable PurchaseInfo purchaseInfo);
    }

    /**
     * 상품 목록 조회 API 비동기 요청 시 사용하는 콜백 인터페이스. <p/>
     * 반환 받은 {@link ItemInfo} 리스트가 {@code null} 일 경우 {@link ResultStatus} 객체에 따라 처리하여 주시면 됩니다.
     *
     * @see com.pridalio.android.iap.api.IapService#getProductsAsync
     */
    interface ProductsCallback {
        void onComplete(@NonNull ResultStatus IapResult, @Nullable List<ItemInfo> items);
    }

    /**
     * 상품 상세 조회 비동기 요청 시 사용하는 콜백 인터페이스. <p/>
     * 반환 받은 {@link ReservationResult} 객체가 {@code null} 일 경우 {@link ResultStatus} 객체에 따라 처리하여 주시면 됩니다.
     *
     * @see com.pridalio.android.iap.api.IapService#getProductDetailAsync
     */
    interface ProductDetailCallback {
        void onComplete(@NonNull ResultStatus IapResult, @Nullable ReservationResult reservation);
    }

    /**
     * 구매 내역 조회를 위한 API 비동기 요청 시 사용하는 콜백 인터페이스. <p/>
     * 반환 받은 {@link PurchaseInfo} 리스트가 {@code null} 일 경우 {@link ResultStatus} 객체에 따라 처리하여 주시면 됩니다.
     *
     * @see com.pridalio.android.iap.api.IapService#getPurchasesAsync
     */
    interface PurchasesCallback {
        void onComplete(@NonNull ResultStatus IapResult, @Nullable List<PurchaseInfo> purchases);
    }

    /**
     * Callback for changePaymentStatusAsync; only the result status comes back.
     */
    interface StatusCallback {
        void onComplete(@NonNull ResultStatus IapResult);
    }

    /**
     * Callback for consumePurchaseAsync; only the result status comes back.
     */
    interface ConsumeCallback {
        void onComplete(@NonNull ResultStatus IapResult);
    }
}
