package com.pridalio.android.gamebase.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The IdPs the game may log in with: those the launching info names that this SDK has an adapter for.
 * The only adapter is the guest IdP, whose identity is the device's guest UUID and which needs no UI.
 */
public class AuthProviderManager {
    private static final String GUEST = "guest";

    private final Set<String> configured = new HashSet<>();
    private final Set<String> loggedIn = new HashSet<>();

    public void initialize(Context context, Map<String, Object> idpInfo, boolean isSandbox) {
        configured.clear();
        if (idpInfo != null && idpInfo.containsKey(GUEST)) {
            configured.add(GUEST);
        }
    }

    public AuthProviderConfiguration getAuthProviderConfiguration(String providerName) {
        return configured.contains(providerName) ? new AuthProviderConfiguration(providerName) : null;
    }

    public void login(Activity activity, String providerName, Map<String, Object> additionalProviderInfo,
                      GamebaseDataCallback<AuthProviderCredential> callback) {
        loggedIn.add(providerName);
        callback.onCallback(new AuthProviderCredential(providerName, getGuestIdPAccessToken(), null), null);
    }

    public void logout(String providerName) {
        loggedIn.remove(providerName);
    }

    public void logout() {
        loggedIn.clear();
    }

    public void withdraw() {
        loggedIn.clear();
    }

    public String getUserId(String providerName) {
        return loggedIn.contains(providerName) ? getGuestIdPAccessToken() : null;
    }

    public String getAccessToken(String providerName) {
        return loggedIn.contains(providerName) ? getGuestIdPAccessToken() : null;
    }

    public AuthProviderProfile getProfile(String providerName) {
        return loggedIn.contains(providerName)
                ? new AuthProviderProfile(Collections.singletonMap("guestUUID", (Object) getGuestIdPAccessToken()))
                : null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static String getGuestIdPAccessToken() {
        return GamebaseSystemInfo.getInstance().getGuestUUID();
    }
}
