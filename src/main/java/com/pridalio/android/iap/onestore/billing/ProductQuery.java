/*
 * Holds the product IDs and product type for a product detail lookup, created only through
 * Builder. The build method requires a non-null ID list and a non-empty type. OneStoreBilling
 * copies the IDs before passing them to the client.
 */
package com.pridalio.android.iap.onestore.billing;

import com.pridalio.android.iap.util.Preconditions;

import java.util.List;

public class ProductQuery {

    public static class Builder {
        /**
         * Setters write straight into this one instance, so build returns the same object each
         * time, and setters called after build change a query already returned.
         */
        private ProductQuery product = new ProductQuery();

        private Builder() {
        }

        public Builder setProductIds(List<String> productIds) {
            product.productIds = productIds;
            return this;
        }

        public Builder setProductType(String productType) {
            product.productType = productType;
            return this;
        }

        public ProductQuery build() {
            // An empty ID list passes this check; only null is rejected.
            Preconditions.checkNotNull(product.productIds, "Product ID list cannot be null.");
            Preconditions.checkNotEmpty(product.productType, "Product type cannot be null or empty.");

            return product;
        }
    }

    private List<String> productIds;
    private String productType;

    public String getProductType() {
        return productType;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public static Builder builder() {
        return new Builder();
    }
}
