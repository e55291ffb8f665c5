/*
 * Input for a purchase reservation, filled through ReserveParamsBuilder. The builder checks only
 * itemId, userId and countryCode in build. ReserveRequest then maps itemId, userId, countryCode
 * and paymentSeq into its JSON body, while itemSeq is carried but not sent by that request.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import com.pridalio.android.iap.util.Preconditions;

/**
 * IAP Reservation Params
 */
public class ReserveParams {
    /**
     * Fields stay null until set, and only the builder writes them.
     */
    private String paymentSeq;
    private String itemSeq;
    private String itemId;
    private String userId;
    private String countryCode;

    @Nullable
    public String getPaymentSeq() {
        return paymentSeq;
    }

    @Nullable
    public String getItemSeq() {
        return itemSeq;
    }

    @Nullable
    public String getItemId() {
        return itemId;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @NonNull
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Each call starts a fresh builder with its own ReserveParams.
     */
    public static ReserveParamsBuilder newBuilder() {
        return new ReserveParamsBuilder();
    }

    public static class ReserveParamsBuilder {
        /**
         * The builder fills this one instance directly, and build returns that same instance, so
         * setters called after build change the object already returned.
         */
        private final ReserveParams params = new ReserveParams();

        /**
         * Private, so builders come only from newBuilder.
         */
        private ReserveParamsBuilder() {
            // No-op
        }

        public ReserveParamsBuilder setPaymentSeq(@Nullable String paymentSeq) {
            params.paymentSeq = paymentSeq;
            return this;
        }

        public ReserveParamsBuilder setItemSeq(@Nullable String itemSeq) {
            params.itemSeq = itemSeq;
            return this;
        }

        public ReserveParamsBuilder setItemId(@Nullable String itemId) {
            params.itemId = itemId;
            return this;
        }

        public ReserveParamsBuilder setUserId(@NonNull String userId) {
            params.userId = userId;
            return this;
        }

        public ReserveParamsBuilder setCountryCode(@NonNull String countryCode) {
            params.countryCode = countryCode;
            return this;
        }

        /**
         * Passes itemId, userId and countryCode to Preconditions.checkNotEmpty with their
         * messages; paymentSeq and itemSeq may stay null.
         */
        public ReserveParams build() {
            Preconditions.checkNotEmpty(params.itemId, "Item ID cannot be null or empty.");
            Preconditions.checkNotEmpty(params.userId, "User ID cannot be null or empty.");
            Preconditions.checkNotEmpty(params.countryCode, "Country code cannot be null or empty.");

            return params;
        }
    }

    /**
     * Renders the fields as indented JSON; putOpt omits any that are null, so an unset paymentSeq
     * does not appear.
     */
    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .putOpt("paymentSeq", paymentSeq)
                    .putOpt("itemSeq", itemSeq)
                    .putOpt("itemId", itemId)
                    .putOpt("userId", userId)
                    .putOpt("countryCode", countryCode)
                    .toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toString();
    }
}
