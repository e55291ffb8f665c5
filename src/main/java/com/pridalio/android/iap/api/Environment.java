package com.pridalio.android.iap.api;

/**
 * Server environments and their base URLs
 */
public enum Environment {

    /**
     * These base URLs are the roots onto which every request appends its path segments.
     */
    ALPHA("https://alpha-api.payments.example"),

    BETA("https://beta-api.payments.example"),

    REAL("https://api.payments.example"),

    /**
     * Selected only when the REAL environment is combined with debug mode; see
     * HttpIapClient.getEnvironment.
     */
    REAL_ACC("https://acc-api.payments.example");

    private final String baseUrl;

    Environment(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The system property {@code pridalio.iap.server.url}, when set, points every environment at
     * another server (e.g. a local stand-in).
     */
    public String getBaseUrl() {
        return System.getProperty("pridalio.iap.server.url", baseUrl);
    }
}
