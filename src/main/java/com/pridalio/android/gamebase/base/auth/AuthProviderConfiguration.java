package com.pridalio.android.gamebase.base.auth;

/**
 * An IdP that this game may log in with (from the launching info).
 */
public class AuthProviderConfiguration {
    private final String providerName;

    /**
     * Stores the name as given, null included.
     */
    public AuthProviderConfiguration(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }
}
