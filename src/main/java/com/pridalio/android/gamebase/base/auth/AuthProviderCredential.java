package com.pridalio.android.gamebase.base.auth;

/**
 * What an IdP gave after its login: the provider, its access token and, for some IdPs, an authorization code.
 */
public class AuthProviderCredential {
    private final String providerName;
    private final String accessToken;
    private final String authorizationCode;

    /**
     * Arguments are stored unchecked; authorizationCode may be null where the IdP gives only a
     * token.
     */
    public AuthProviderCredential(String providerName, String accessToken, String authorizationCode) {
        this.providerName = providerName;
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
