package com.pridalio.android.gamebase.auth.idp;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the IdPs' sign-in services on the device (Google, Facebook ...: sign-in services that cannot be
 * had here), as {@code AuthProviderManager} uses them. There is no UI: a sign-in to an IdP is as the account that
 * a test's own call set for that IdP on this device ({@link #setAccount}); with none set, it is cancelled, as when
 * the user closes the IdP's screen. Each sign-in issues a new access token, and {@link #accountOf} tells whose a
 * token is, as the IdP answers a server that checks a token.
 */
public final class IdPSignIn {
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> accounts = new HashMap<>();
    /** provider to the access token of the account signed in. */
    private static final Map<String, String> signedIn = new HashMap<>();
    /** provider:token to the account the token was issued to. */
    private static final Map<String, String> issued = new HashMap<>();

    private IdPSignIn() {
    }

    /** Sets the account that this device signs in to the IdP with (none with null). */
    public static synchronized void setAccount(String providerName, String accountId) {
        accounts.put(providerName, accountId);
    }

    /** Signs in as this device's account and returns a new access token, or null when the sign-in is cancelled. */
    public static synchronized String signIn(String providerName) {
        String account = accounts.get(providerName);
        if (account == null) {
            return null;
        }
        String accessToken = new BigInteger(128, random).toString(36);
        issued.put(providerName + ":" + accessToken, account);
        signedIn.put(providerName, accessToken);
        return accessToken;
    }

    public static synchronized void signOut(String providerName) {
        signedIn.remove(providerName);
    }

    public static synchronized String getAccessToken(String providerName) {
        return signedIn.get(providerName);
    }

    public static synchronized String getUserId(String providerName) {
        return accountOf(providerName, signedIn.get(providerName));
    }

    /** The account that the IdP issued the token to, or null for a token it did not issue. */
    public static synchronized String accountOf(String providerName, String accessToken) {
        return issued.get(providerName + ":" + accessToken);
    }
}
