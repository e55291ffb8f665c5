/*
 * Holds the settings Gamebase.initialize reads, built through a nested builder: newBuilder takes
 * the three required values, the optional setters chain on the returned builder, and build copies
 * everything into final fields. Once built, the object cannot change, and nothing is checked, so
 * null or unknown values pass through as given.
 */
package com.pridalio.android.gamebase;

/**
 * The game's settings for Gamebase.initialize: its Gamebase app id and version, the server zone
 * ("alpha", "beta" or "real"), the store and its IAP app id, and the popups the SDK may show.
 */
public class GamebaseConfiguration {
    private final String appId;
    private final String appVersion;
    /**
     * Any value other than "real", case ignored, makes the core initialize authentication as a
     * sandbox.
     */
    private final String zoneType;
    private final String storeCode;
    /**
     * Zero unless set; the core passes it to the purchase module on every purchase call.
     */
    private final long iapAppId;
    private final String displayLanguageCode;
    private final boolean enablePopup;
    private final boolean enableBanPopup;
    /**
     * The core shows the maintenance popup only when both this and enablePopup are true, so
     * turning enablePopup off silences it too.
     */
    private final boolean enableLaunchingStatusPopup;

    /**
     * Copies the builder's values, so changing the builder after build does not alter this object.
     */
    private GamebaseConfiguration(Builder builder) {
        appId = builder.appId;
        appVersion = builder.appVersion;
        zoneType = builder.zoneType;
        storeCode = builder.storeCode;
        iapAppId = builder.iapAppId;
        displayLanguageCode = builder.displayLanguageCode;
        enablePopup = builder.enablePopup;
        enableBanPopup = builder.enableBanPopup;
        enableLaunchingStatusPopup = builder.enableLaunchingStatusPopup;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getZoneType() {
        return zoneType;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public long getIapAppId() {
        return iapAppId;
    }

    public String getDisplayLanguageCode() {
        return displayLanguageCode;
    }

    public boolean isEnablePopup() {
        return enablePopup;
    }

    public boolean isEnableBanPopup() {
        return enableBanPopup;
    }

    public boolean isEnableLaunchingStatusPopup() {
        return enableLaunchingStatusPopup;
    }

    public static Builder newBuilder(String appId, String appVersion, String storeCode) {
        return new Builder(appId, appVersion, storeCode);
    }

    /**
     * Defaults: zone "real", IAP app id 0, no display language, general popups off, ban and
     * launching status popups on.
     */
    public static class Builder {
        private final String appId;
        private final String appVersion;
        private final String storeCode;
        private String zoneType = "real";
        private long iapAppId;
        private String displayLanguageCode;
        private boolean enablePopup;
        private boolean enableBanPopup = true;
        private boolean enableLaunchingStatusPopup = true;

        private Builder(String appId, String appVersion, String storeCode) {
            this.appId = appId;
            this.appVersion = appVersion;
            this.storeCode = storeCode;
        }

        public Builder setZoneType(String zoneType) {
            this.zoneType = zoneType;
            return this;
        }

        public Builder setIapAppId(long iapAppId) {
            this.iapAppId = iapAppId;
            return this;
        }

        public Builder setDisplayLanguageCode(String displayLanguageCode) {
            this.displayLanguageCode = displayLanguageCode;
            return this;
        }

        public Builder enablePopup(boolean enable) {
            this.enablePopup = enable;
            return this;
        }

        public Builder enableBanPopup(boolean enable) {
            this.enableBanPopup = enable;
            return this;
        }

        public Builder enableLaunchingStatusPopup(boolean enable) {
            this.enableLaunchingStatusPopup = enable;
            return this;
        }

        /**
         * Each call makes a new, independent configuration from the builder's current values.
         */
        public GamebaseConfiguration build() {
            return new GamebaseConfiguration(this);
        }
    }
}
