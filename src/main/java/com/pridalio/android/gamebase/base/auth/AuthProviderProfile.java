package com.pridalio.android.gamebase.base.auth;

import java.util.Map;

/**
 * The profile an IdP keeps of the user.
 */
public class AuthProviderProfile {
    private final Map<String, Object> information;

    /**
     * Keeps the caller's map itself, so later changes to it show here.
     */
    public AuthProviderProfile(Map<String, Object> information) {
        this.information = information;
    }

    public Map<String, Object> getInformation() {
        return information;
    }
}
