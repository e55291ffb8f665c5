/*
 * Describes one store product as an immutable value built through a nested Builder. The builder
 * gathers fields through chained setters, and build checks that sequence, id, price and currency
 * code are non-empty before copying them into a new ProductInfo; only the name may stay null.
 * toString renders the fields as indented JSON.
 */
package com.pridalio.android.iap;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.util.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {
    private final String productSeq;
    private final String productId;
    private final String productName;
    private final String price;
    private final String priceCurrencyCode;

    /**
     * Copies each builder field, so later setter calls on the same builder leave an instance
     * already built unchanged.
     */
    private ProductInfo(@NonNull Builder builder) {
        productSeq = builder.productSeq;
        productId = builder.productId;
        productName = builder.productName;
        price = builder.price;
        priceCurrencyCode = builder.priceCurrencyCode;
    }

    @NonNull
    public String getProductSeq() {
        return productSeq;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    /**
     * Nullable because build does not check the name.
     */
    @Nullable
    public String getProductName() {
        return productName;
    }

    @NonNull
    public String getPrice() {
        return price;
    }

    @NonNull
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /**
     * putOpt skips null values, so a product built without a name prints with no productName key;
     * a JSONException falls back to Object's default string.
     */
    @Override
    public String toString() {
        String string;
        try {
            JSONObject jsonObject = new JSONObject()
                    .putOpt("productSeq", productSeq)
                    .putOpt("productId", productId)
                    .putOpt("productName", productName)
                    .putOpt("price", price)
                    .putOpt("priceCurrencyCode", priceCurrencyCode);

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

    public static class Builder {
        private String productSeq;
        private String productId;
        private String productName;
        private String price;
        private String priceCurrencyCode;

        /**
         * Private, so builders come only from ProductInfo.builder().
         */
        private Builder() {
        }

        public Builder setProductSeq(@NonNull String productSeq) {
            this.productSeq = productSeq;
            return this;
        }

        public Builder setProductId(@NonNull String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setPrice(@NonNull String price) {
            this.price = price;
            return this;
        }

        public Builder setPriceCurrencyCode(@NonNull String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
            return this;
        }

        /**
         * Each required field is passed to Preconditions.checkNotEmpty with its own message;
         * productName is not checked.
         */
        public ProductInfo build() {
            Preconditions.checkNotEmpty(productSeq, "Product sequence cannot be null.");
            Preconditions.checkNotEmpty(productId, "Product ID cannot be null.");
            Preconditions.checkNotEmpty(price, "Price cannot be null.");
            Preconditions.checkNotEmpty(priceCurrencyCode, "Price currency code cannot be null.");

            return new ProductInfo(this);
        }
    }
}
