/*
 * Tracks which providers the launching info configured and answers credential, id, token and
 * profile queries per provider. For the guest provider everything is decided here, with loggedIn
 * recording whether the guest is signed in; for any other name the answer is whatever IdPSignIn
 * returns. Logout and withdraw only clear local state and sign providers out.
 */
package com.pridalio.android.gamebase.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.auth.idp.IdPSignIn;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The IdPs the game may log in with: those the launching info names. The guest IdP's identity is the device's
 * guest UUID and needs no UI; every other IdP signs in through its sign-in service ({@link IdPSignIn}).
 */
public class AuthProviderManager {
    private static final String DOMAIN = AuthProviderManager.class.getCanonicalName();
    private static final String GUEST = "guest";

    /**
     * Provider names from the idpInfo keys; only these get a configuration.
     */
    private final Set<String> configured = new HashSet<>();
    /**
     * Only the guest provider is ever added here.
     */
    private final Set<String> loggedIn = new HashSet<>();

    public void initialize(Context context, Map<String, Object> idpInfo, boolean isSandbox) {
        // Cleared first, so a second initialize replaces the set instead of merging; null idpInfo
        // leaves it empty.
        configured.clear();
        if (idpInfo != null) {
            configured.addAll(idpInfo.keySet());
        }
    }

    public AuthProviderConfiguration getAuthProviderConfiguration(String providerName) {
        // A new configuration object on each call; null for names the launching info did not list.
        return configured.contains(providerName) ? new AuthProviderConfiguration(providerName) : null;
    }

    public void login(Activity activity, String providerName, Map<String, Object> additionalProviderInfo,
                      GamebaseDataCallback<AuthProviderCredential> callback) {
        if (!GUEST.equals(providerName)) {
            // A null token from the sign-in is reported as a user cancel; the credential carries
            // no authorization code.
            String accessToken = IdPSignIn.signIn(providerName);
            if (accessToken == null) {
                callback.onCallback(null, GamebaseError.newError(DOMAIN, GamebaseError.AUTH_USER_CANCELED));
            } else {
                callback.onCallback(new AuthProviderCredential(providerName, accessToken, null), null);
            }
            return;
        }
        loggedIn.add(providerName);
        callback.onCallback(new AuthProviderCredential(providerName, getGuestIdPAccessToken(), null), null);
    }

    public void logout(String providerName) {
        loggedIn.remove(providerName);
        IdPSignIn.signOut(providerName);
    }

    /**
     * Signs out every configured provider, whether or not it was logged in.
     */
    public void logout() {
        loggedIn.clear();
        for (String providerName : configured) {
            IdPSignIn.signOut(providerName);
        }
    }

    public void withdraw() {
        // Local only; no server request is made here.
        logout();
    }

    public String getUserId(String providerName) {
        if (!GUEST.equals(providerName)) {
            return IdPSignIn.getUserId(providerName);
        }
        // A guest that has not logged in gets null; a logged-in guest gets the guest UUID, the
        // same value getAccessToken returns.
        return loggedIn.contains(providerName) ? getGuestIdPAccessToken() : null;
    }

    public String getAccessToken(String providerName) {
        if (!GUEST.equals(providerName)) {
            return IdPSignIn.getAccessToken(providerName);
        }
        return loggedIn.contains(providerName) ? getGuestIdPAccessToken() : null;
    }

    public AuthProviderProfile getProfile(String providerName) {
        if (!GUEST.equals(providerName)) {
            String userId = IdPSignIn.getUserId(providerName);
            // The profile map holds "id" for an IdP user, or "guestUUID" for a guest.
            return userId == null ? null : new AuthProviderProfile(Collections.singletonMap("id", (Object) userId));
        }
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
