package com.pridalio.android.gamebase.auth.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * The Gamebase session: the user and the access token the server issued (kept in preferences).
 */
public class AuthGamebaseToken extends ValueObject {
    /**
     * Gson fills these fields by reflection; the class itself offers no setters.
     */
    private String userId;
    private String accessToken;

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
