package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.util.Preconditions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 결제 상태 변경 요청에 사용되는 결제 상태 정보.
 */
public class PaymentStatus {

    /**
     * 종료 사유 문자열 상수.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CloseReason {
        /**
         * Close reasons are plain strings, and SOURCE retention means the annotation is gone after
         * compiling.
         */
        String USER_CLOSE = "USER_CLOSE";
        String FINISH = "FINISH";
        String ITEM_FETCH_FAIL = "ITEM_FETCH_FAIL";
    }

    private String paymentSeq;
    private String purchaseStatus;
    private String accessToken;

    /**
     * 결제 고유 값. <p/>
     * {@link Builder#setPaymentSeq(String)} 메서드를 사용해 설정 할 수 있습니다.
     *
     * @return 결제 고유 값
     */
    @NonNull
    String getPaymentSeq() {
        return paymentSeq;
    }

    /**
     * 구매 상태 정보. <p/>
     * {@link Builder#setPurchaseStatus(String)} 를 통해 설정 할 수 있습니다.
     *
     * @return 구매 상태 정보
     */
    @NonNull
    String getPurchaseStatus() {
        return purchaseStatus;
    }

    /**
     * 액세스 토큰. <p/>
     * {@link Builder#setAccessToken(String)} 를 통해 설정 할 수 있습니다.
     *
     * @return 액세스 토큰
     */
    @NonNull
    String getAccessToken() {
        return accessToken;
    }


    /**
     * The builder is the only place where fields get set; a PaymentStatus built with new has every
     * field null.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("paymentSeq", paymentSeq)
                    .put("purchaseStatus", purchaseStatus)
                    .put("accessToken", accessToken)
                    .toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    /**
     * {@link PaymentStatus} 객체를 생성하기 위한 빌더 클래스 <p/>
     */
    public static class Builder {
        /**
         * The builder fills one instance and build() returns that same object, so later setter
         * calls also change the object already built.
         */
        private final PaymentStatus result = new PaymentStatus();

        private Builder() {
        }

        /**
         * 결제 고유 값을 설정합니다. <p/>
         * {@link PaymentStatus#getPaymentSeq()} 를 통해 설정 값을 확인 할 수 있습니다.
         *
         * @param paymentSeq 결제 고유 값
         * @return 결제 고유 값이 설정된 Builder 객체
         */
        public Builder setPaymentSeq(@NonNull String paymentSeq) {
            result.paymentSeq = paymentSeq;
            return this;
        }

        /**
         * 구매 상태 정보를 설정합니다. <p/>
         * {@link PaymentStatus#getPurchaseStatus()} 를 통해 설정 값을 확인 할 수 있습니다.
         *
         * @param purchaseStatus 구매 상태 정보
         * @return 구매 상태 정보가 설정된 Builder 객체
         */
        public Builder setPurchaseStatus(@NonNull String purchaseStatus) {
            result.purchaseStatus = purchaseStatus;
            return this;
        }

        /**
         * 액세스 토큰을 설정합니다.
         *
         * @param accessToken 액세스 토큰
         * @return 액세스 토큰이 설정된 Builder 객체
         */
        public Builder setAccessToken(@NonNull String accessToken) {
            result.accessToken = accessToken;
            return this;
        }

        /**
         * 설정된 정보로 {@link PaymentStatus} 객체를 생성합니다.
         *
         * @return {@link PaymentStatus} 객체
         */
        public PaymentStatus build() {
            // All three fields must be non-empty, because the status change request sends each of
            // them.
            Preconditions.checkNotEmpty(result.paymentSeq, "Payment sequence cannot be null or empty.");
            Preconditions.checkNotEmpty(result.purchaseStatus, "Purchase Status cannot be null or empty.");
            Preconditions.checkNotEmpty(result.accessToken, "Access token cannot be null or empty.");
            return result;
        }
    }

}
