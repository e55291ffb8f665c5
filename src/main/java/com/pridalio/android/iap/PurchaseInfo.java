/*
 * Carries the details of one purchase as an immutable value assembled by a nested Builder. Unlike
 * ProductInfo, every field is optional: the builder accepts nulls and build performs no checks, so
 * any getter may return null. toString includes only the purchase token.
 */
package com.pridalio.android.iap;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {

    private final String productSeq;
    private final String productId;
    private final String productName;
    private final String price;
    private final String priceCurrencyCode;
    private final String purchaseToken;

    /**
     * Copies the builder's fields, so reusing the builder after build leaves this instance
     * unchanged.
     */
    private PurchaseInfo(@NonNull Builder builder) {
        productSeq = builder.productSeq;
        productId = builder.productId;
        productName = builder.productName;
        price = builder.price;
        priceCurrencyCode = builder.priceCurrencyCode;
        purchaseToken = builder.purchaseToken;
    }

    @Nullable
    public String getProductSeq() {
        return productSeq;
    }

    @Nullable
    public String getProductId() {
        return productId;
    }

    /**
     * Lacks the annotation its neighbours carry, yet it can be null too, since build never
     * requires a name.
     */
    public String getProductName() {
        return productName;
    }

    @Nullable
    public String getPrice() {
        return price;
    }

    @Nullable
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Nullable
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Only purchaseToken is written; since putOpt skips nulls, a purchase without a token prints
     * as the empty object {}. PurchaseResult parses this output back into JSON, so it must stay
     * valid JSON.
     */
    @Override
    public String toString() {
        String string;
        try {
            JSONObject jsonObject = new JSONObject().putOpt("purchaseToken", purchaseToken);
            string = jsonObject.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            string = super.toString();
        }

        return string;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Has no explicit constructor, so a builder can be made with new as well as through builder().
     */
    public static class Builder {
        private String productSeq;
        private String productId;
        private String productName;
        private String price;
        private String priceCurrencyCode;
        private String purchaseToken;

        public Builder setProductSeq(@Nullable String productSeq) {
            this.productSeq = productSeq;
            return this;
        }

        public Builder setProductId(@Nullable String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductName(@Nullable String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setPrice(@Nullable String price) {
            this.price = price;
            return this;
        }

        public Builder setPriceCurrencyCode(@Nullable String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
            return this;
        }

        public Builder setPurchaseToken(@Nullable String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Never fails: a builder with no fields set yields a PurchaseInfo whose getters all return
         * null.
         */
        public PurchaseInfo build() {
            return new PurchaseInfo(this);
        }
    }
}
