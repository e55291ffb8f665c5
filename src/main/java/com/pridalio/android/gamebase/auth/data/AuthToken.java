package com.pridalio.android.gamebase.auth.data;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A login's answer: the Gamebase session, the IdPs mapped to the account (provider name to the IdP's user
 * id) and, for a banned account, the ban.
 */
public class AuthToken extends ValueObject {
    /**
     * Starts as an empty session so getUserId and getAccessToken return null instead of throwing,
     * as long as no null session is set.
     */
    private AuthGamebaseToken token = new AuthGamebaseToken();
    private Map<String, String> authMappingList;
    private BanInfo banInfo;

    public AuthGamebaseToken getGamebaseToken() {
        return token;
    }

    public void setGamebaseToken(AuthGamebaseToken token) {
        this.token = token;
    }

    public String getUserId() {
        return token.getUserId();
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public Map<String, String> getAuthMappingList() {
        return authMappingList;
    }

    public void setAuthMappingList(Map<String, String> authMappingList) {
        this.authMappingList = authMappingList;
    }

    /**
     * Returns a new list on each call, in the map's key order; empty, not null, when no mapping
     * was received.
     */
    public List<String> getAuthMappingInfoKeyList() {
        return authMappingList == null ? new ArrayList<>() : new ArrayList<>(authMappingList.keySet());
    }

    public BanInfo getBanInfo() {
        return banInfo;
    }
}
