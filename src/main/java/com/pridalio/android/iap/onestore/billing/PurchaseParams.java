/*
 * Holds the product ID, product type and optional developer payload for one purchase, created only
 * through Builder. OneStoreBilling.startPurchase reads all three values and replaces a null
 * payload before launching the flow.
 */
package com.pridalio.android.iap.onestore.billing;

import android.support.annotation.Nullable;

import com.pridalio.android.iap.util.Preconditions;

public class PurchaseParams {

    public static class Builder {
        /**
         * Setters write into this single instance, so repeated build calls return the same object,
         * and later setter calls change params already returned.
         */
        private PurchaseParams params = new PurchaseParams();

        private Builder() {

        }

        public Builder setProductId(String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        /**
         * The payload is not checked by build and may stay null.
         */
        public Builder setDeveloperPayload(@Nullable String devPayload) {
            params.developerPayload = devPayload;
            return this;
        }

        public PurchaseParams build() {
            // Both ID and type must be non-null and non-empty, or build fails before returning.
            Preconditions.checkNotEmpty(params.productId, "Product ID cannot be null or empty.");
            Preconditions.checkNotEmpty(params.productType, "Product type cannot be null or empty.");

            return params;
        }
    }

    private String productId;
    private String productType;
    private String developerPayload;

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public static Builder builder() {
        return new Builder();
    }
}
