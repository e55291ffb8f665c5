package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.util.Preconditions;

/**
 * 영수증 검증에 필요한 정보를 담는 클래스.
 */
public class PurchaseVerifyData {
    private String appSeq;
    private String paymentSeq;
    private String signature;
    private Object receipt;
    private String price;
    private String currency;
    private String userKey;

    /**
     * Package-private so that outside callers must use the builder, whose build() checks every
     * field.
     */
    PurchaseVerifyData() {
        // Objects are created using builder
    }

    /**
     * App별 고유 값. <p/>
     *
     * @return App 고유 값
     */
    public String getAppSeq() {
        return appSeq;
    }

    /**
     * 결제 고유 값.
     *
     * @return 결제 고유 값
     */
    @NonNull
    public String getPaymentSeq() {
        return paymentSeq;
    }

    /**
     * 결제 서명 값.
     *
     * @return 결제 서명 값
     */
    @NonNull
    public String getSignature() {
        return signature;
    }

    /**
     * 결제 영수증 data.
     *
     * @return 영수증 Data
     */
    @NonNull
    public Object getReceipt() {
        return receipt;
    }

    /**
     * 결제 금액
     *
     * @return 결제 금액
     */
    @NonNull
    public String getPrice() {
        return price;
    }

    /**
     * 가격의 통화 코드.<p/>
     * 예) 미국 달러 : USD
     *
     * @return 통화 코드
     */
    @NonNull
    public String getCurrency() {
        return currency;
    }

    /**
     * 사용자 ID.<p/>
     *
     * @return 사용자 ID
     */
    @NonNull
    public String getUserKey() {
        return userKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * {@link PurchaseVerifyData} 객체를 생성하기 위한 빌더 클래스 <p/>
     */
    public static class Builder {
        /**
         * build() returns this same instance, so a setter called after build() still changes the
         * built object.
         */
        private final PurchaseVerifyData result = new PurchaseVerifyData();

        private Builder() {
        }

        /**
         * App별 고유 값. <p/>
         * {@link PurchaseVerifyData#getAppSeq()} 를 통해 설정 값을 확인 할 수 있습니다.
         *
         * @param appSeq App 고유 값
         * @return App별 고유 값이 설정된 Builder 객체
         */
        public Builder setAppSeq(@NonNull String appSeq) {
            result.appSeq = appSeq;
            return this;
        }

        /**
         * 결제 고유 값. <p/>
         * {@link PurchaseVerifyData#getPaymentSeq()} 를 통해 설정 값을 확인 할 수 있습니다.
         *
         * @param paymentSeq 결제의 고유 값
         * @return 결제의 고유 값이 설정된 Builder 객체
         */
        public Builder setPaymentSeq(@NonNull String paymentSeq) {
            result.paymentSeq = paymentSeq;
            return this;
        }

        /**
         * 결제 서명 값.
         * <p/>
         * {@link PurchaseVerifyData#getSignature()} 를 통해 설정 값을 확인 할 수 있습니다.
         *
         * @param signature 결제 서명 값
         * @return 결제 서명 값이 설정된 Builder 객체
         */
        public Builder setSignature(@NonNull String signature) {
            result.signature = signature;
            return this;
        }

        /**
         * 결제 영수증 data.
         * <p/>
         * {@link PurchaseVerifyData#getReceipt()} 를 통해 설정 값을 확인 할 수 있습니다.
         *
         * @param receipt 결제 영수증 Data
         * @return 결제 영수증 Data가 설정된 Builder 객체
         */
        public Builder setReceipt(@NonNull Object receipt) {
            // The receipt is any Object and is put into the JSON body as it is, so it must be a
            // value JSONObject can hold.
            result.receipt = receipt;
            return this;
        }

        /**
         * 결제 금액
         *
         * @param price 결제 금액
         * @return 결제 금액이 설정된 Builder 객체
         */
        public Builder setPrice(@NonNull String price) {
            result.price = price;
            return this;
        }

        /**
         * 가격의 통화 코드.
         * 예) 미국 달러 : USD
         * <p/>
         * {@link PurchaseVerifyData#getCurrency()} 를 통해 설정 값을 확인 할 수 있습니다.
         *
         * @param currency 가격의 통화 단위 코드
         * @return 가격의 통화 단위 코드가 설정된 Builder 객체
         */
        public Builder setCurrency(@NonNull String currency) {
            result.currency = currency;
            return this;
        }

        /**
         * 사용자 ID.<p/>
         * {@link PurchaseVerifyData#getUserKey()} 를 통해 설정 값을 확인 할 수 있습니다.
         *
         * @param userKey 사용자 ID
         * @return 사용자 ID가 설정된 Builder 객체
         */
        public Builder setUserKey(@NonNull String userKey) {
            result.userKey = userKey;
            return this;
        }

        /**
         * 설정된 정보로 {@link PurchaseVerifyData} 객체를 생성합니다.
         *
         * @return {@link PurchaseVerifyData} 객체
         */
        public PurchaseVerifyData build() {
            // Every field is required: strings must be non-empty and the receipt only non-null,
            // since it can be any object.
            Preconditions.checkNotEmpty(result.appSeq, "App sequence cannot be null or empty.");
            Preconditions.checkNotEmpty(result.paymentSeq, "Payment sequence cannot be null or empty.");
            Preconditions.checkNotEmpty(result.signature, "Signature cannot be null or empty.");
            Preconditions.checkNotNull(result.receipt, "Receipt cannot be null.");
            Preconditions.checkNotEmpty(result.price, "Price cannot be null or empty.");
            Preconditions.checkNotEmpty(result.currency, "Price currency code cannot be null or empty.");
            Preconditions.checkNotEmpty(result.userKey, "User ID cannot be null or empty.");
            return result;
        }
    }

}
