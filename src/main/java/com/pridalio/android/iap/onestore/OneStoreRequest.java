/*
 * Holds the four values of a OneStore purchase request in encoded form. Builder takes plain
 * decimal strings, encodes them and passes them to the private constructor. toJson and the JSON
 * constructor write and read that encoded form unchanged. The getters decode hex back to decimal,
 * and the match methods re-encode their arguments so that encoded values are compared with encoded
 * values.
 */
package com.pridalio.android.iap.onestore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pridalio.android.iap.util.Digest;
import com.pridalio.android.iap.util.Preconditions;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 원스토어 IAP 요청 객체
 */
class OneStoreRequest {

    /**
     * Keys shared by toJson and the JSON constructor; renaming one makes strings written with the
     * old key unreadable.
     */
    private static final String APP_ID_KEY = "aId";
    private static final String PAYMENT_SEQUENCE_KEY = "pS";
    private static final String PRICE_KEY = "p";
    private static final String USER_ID_KEY = "uId";

    @Nullable
    private static String encodeAppSequence(@NonNull String appSequence, @NonNull String serviceZone) {
        // Returns null only when the zone is empty; for example, appSequence "255" with a zone
        // starting with 'K' gives "Kff".
        return TextUtils.isEmpty(serviceZone) ? null : serviceZone.charAt(0) + toHex(appSequence);
    }

    @Nullable
    private static String toHex(@NonNull String string) {
        try {
            // Parses any size of base-10 integer and prints it in lowercase base 16, so "1234"
            // becomes "4d2"; input that is not numeric gives null.
            return new BigInteger(string).toString(16);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    private static String fromHex(@NonNull String string) {
        try {
            // Inverse of toHex, so "4d2" becomes "1234"; anything that is not valid hex yields
            // null.
            return new BigInteger(string, 16).toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String appSequence;
    private String paymentSequence;
    private String price;
    private String userId;

    /**
     * Takes the values exactly as toJson wrote them, without encoding them again; getString throws
     * JSONException when a key is missing, which includes any field toJson left out because it was
     * null.
     */
    OneStoreRequest(@Nullable String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        appSequence = jsonObject.getString(APP_ID_KEY);
        paymentSequence = jsonObject.getString(PAYMENT_SEQUENCE_KEY);
        price = jsonObject.getString(PRICE_KEY);
        userId = jsonObject.getString(USER_ID_KEY);
    }

    /**
     * Reached only through Builder.build, which has run checkNotEmpty on every input first.
     */
    private OneStoreRequest(@NonNull Builder builder) {
        appSequence = encodeAppSequence(builder.appSequence, builder.serviceZone);
        paymentSequence = toHex(builder.paymentSequence);
        price = toHex(builder.price);
        userId = Digest.md5(builder.userId);
    }

    @Nullable
    String getPaymentSequence() {
        return fromHex(paymentSequence);
    }

    @Nullable
    String getPrice() {
        return fromHex(price);
    }

    boolean matchesUserId(@NonNull String accountId) {
        // An empty stored digest never matches; otherwise the account ID is hashed the same way
        // and compared ignoring case.
        return !TextUtils.isEmpty(userId) && this.userId.equalsIgnoreCase(Digest.md5(accountId));
    }

    boolean matchesAppSequence(@NonNull String appSequence, @NonNull String serviceZone) {
        // Returns false before encoding, because encodeAppSequence returns null for an empty zone.
        if (TextUtils.isEmpty(this.appSequence) || TextUtils.isEmpty(serviceZone)) {
            return false;
        } else {
            String encoded = encodeAppSequence(appSequence, serviceZone);
            return this.appSequence.equalsIgnoreCase(encoded);
        }
    }

    @Nullable
    String toJson() {
        String jsonString = null;

        try {
            // putOpt skips null values, so a field whose hex conversion failed is left out of the
            // JSON rather than written as null.
            jsonString = new JSONObject()
                    .putOpt(APP_ID_KEY, appSequence)
                    .putOpt(PAYMENT_SEQUENCE_KEY, paymentSequence)
                    .putOpt(PRICE_KEY, price)
                    .putOpt(USER_ID_KEY, userId)
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    static Builder newBuilder() {
        return new Builder();
    }

    static class Builder {

        private String appSequence;
        private String serviceZone;
        private String paymentSequence;
        private String price;
        private String userId;

        Builder setAppSequence(@NonNull String appSequence) {
            this.appSequence = appSequence;
            return this;
        }

        Builder setServiceZone(@NonNull String serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        Builder setPaymentSequence(@NonNull String paymentSequence) {
            this.paymentSequence = paymentSequence;
            return this;
        }

        Builder setPrice(@NonNull String price) {
            this.price = price;
            return this;
        }

        Builder setUserId(@NonNull String userId) {
            this.userId = userId;
            return this;
        }

        OneStoreRequest build() {
            // The zone must be non-empty because its first character becomes the prefix of the
            // encoded app sequence.
            Preconditions.checkNotEmpty(appSequence, "App sequence cannot be null or empty.");
            Preconditions.checkNotEmpty(this.serviceZone, "Service zone cannot be null or empty.");
            Preconditions.checkNotEmpty(paymentSequence, "Payment sequence cannot be null or empty.");
            Preconditions.checkNotEmpty(price, "Price cannot be null or empty.");
            Preconditions.checkNotEmpty(userId, "User ID cannot be null or empty or empty.");

            return new OneStoreRequest(this);
        }

    }

}
