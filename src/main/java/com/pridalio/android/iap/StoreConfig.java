/*
 * Holds the settings used to create a store backend: app sequence, optional user key, store code,
 * service zone and country code. A nested Builder writes straight into one StoreConfig it created,
 * and build checks that every required field is non-empty before returning that same object.
 */
package com.pridalio.android.iap;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.util.Preconditions;

public class StoreConfig {

    private String appSequence;
    private String userKey;
    private String storeCode;
    /**
     * Defaults to "REAL", so it passes build's check unless setServiceZone is given a null or
     * empty value.
     */
    private String serviceZone = "REAL";
    private String countryCode;

    private StoreConfig() {

    }

    @NonNull
    public String getAppSequence() {
        return appSequence;
    }

    /**
     * The only field build does not check, so it may be null.
     */
    @Nullable
    public String getUserKey() {
        return userKey;
    }

    @NonNull
    public String getStoreCode() {
        return storeCode;
    }

    @NonNull
    public String getServiceZone() {
        return serviceZone;
    }

    @NonNull
    public String getCountryCode() {
        return countryCode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * The builder owns the config it fills; build returns this instance, not a copy, so
         * setters called after build still change the returned config, and building twice returns
         * the same object.
         */
        private final StoreConfig config;

        private Builder() {
            config = new StoreConfig();
        }

        public Builder setAppSequence(@NonNull String appSequence) {
            config.appSequence = appSequence;
            return this;
        }

        public Builder setUserKey(@Nullable String userKey) {
            config.userKey = userKey;
            return this;
        }

        public Builder setStoreCode(@NonNull String storeCode) {
            config.storeCode = storeCode;
            return this;
        }

        public Builder setServiceZone(@NonNull String serviceZone) {
            config.serviceZone = serviceZone;
            return this;
        }

        public Builder setCountryCode(@NonNull String countryCode) {
            config.countryCode = countryCode;
            return this;
        }

        public StoreConfig build() {
            Preconditions.checkNotEmpty(config.appSequence, "App sequence cannot be null or empty.");
            Preconditions.checkNotEmpty(config.storeCode, "Store code cannot be null or empty.");
            Preconditions.checkNotEmpty(config.serviceZone, "Service zone cannot be null or empty.");
            Preconditions.checkNotEmpty(config.countryCode, "Country code cannot be null or empty.");
            return config;
        }
    }
}
