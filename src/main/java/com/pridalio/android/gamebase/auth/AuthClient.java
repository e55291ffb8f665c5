/*
 * Builds the params object for each authentication API from alternating key and value arguments
 * and sends it through the shared socket, so every callback runs on the main thread with the
 * socket's response or error. The public methods differ only in the API id and the fields they
 * send; none keeps state.
 */
package com.pridalio.android.gamebase.auth;

import com.pridalio.android.gamebase.GamebaseWebSocket;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.websocket.WebSocketRequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authentication requests to the Gamebase server; the API id names each request.
 */
public class AuthClient {
    private AuthClient() {
    }

    /**
     * keysAndValues must alternate String keys and values with an even length; an odd length
     * throws ArrayIndexOutOfBoundsException. putOpt drops a pair whose value is null, so an absent
     * authorization code is simply left out.
     */
    private static void request(String apiId, WebSocketRequestCallback callback, Object... keysAndValues) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                params.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // putOpt throws JSONException for a non-finite number; it becomes an unchecked
            // exception thrown to the caller before anything is sent.
            throw new IllegalArgumentException(e);
        }
        GamebaseWebSocket.getInstance().request(apiId, params, callback);
    }

    public static void requestTokenLogin(String providerName, String accessToken, WebSocketRequestCallback callback) {
        request("tokenLogin", callback, "providerName", providerName, "accessToken", accessToken);
    }

    public static void requestIdpLogin(AuthProviderConfiguration configuration, AuthProviderCredential credential,
                                       WebSocketRequestCallback callback) {
        // The access token and authorization code both come from the credential; a null one is
        // omitted from the params.
        request("idPLogin", callback, "providerName", configuration.getProviderName(),
                "idPAccessToken", credential.getAccessToken(), "authorizationCode", credential.getAuthorizationCode());
    }

    public static void requestAddMapping(String userId, String accessToken, boolean forceMapping,
                                         AuthProviderConfiguration configuration, AuthProviderCredential credential,
                                         WebSocketRequestCallback callback) {
        // forceMapping travels as a JSON boolean alongside the user's own id and token and the
        // IdP's credential.
        request("addMapping", callback, "userId", userId, "accessToken", accessToken, "forceMapping", forceMapping,
                "providerName", configuration.getProviderName(), "idPAccessToken", credential.getAccessToken(),
                "authorizationCode", credential.getAuthorizationCode());
    }

    public static void requestRemoveMapping(String providerName, String userId, String accessToken,
                                            WebSocketRequestCallback callback) {
        // The provider name comes before the user id in this signature, unlike the other user
        // calls.
        request("removeMapping", callback, "providerName", providerName, "userId", userId, "accessToken", accessToken);
    }

    public static void requestLogout(String userId, String accessToken, WebSocketRequestCallback callback) {
        request("logout", callback, "userId", userId, "accessToken", accessToken);
    }

    public static void requestWithdraw(String userId, String accessToken, WebSocketRequestCallback callback) {
        request("withdraw", callback, "userId", userId, "accessToken", accessToken);
    }

    public static void requestIssueTransferKey(long expiresIn, String userId, String accessToken,
                                               WebSocketRequestCallback callback) {
        // expiresIn is sent as a JSON number, unchanged.
        request("issueTransferKey", callback, "expiresIn", expiresIn, "userId", userId, "accessToken", accessToken);
    }

    public static void requestTransferKeyWithIdPLogin(String transferKey, String accessToken,
                                                      AuthProviderConfiguration configuration,
                                                      AuthProviderCredential credential,
                                                      WebSocketRequestCallback callback) {
        // Sends the transfer key with the IdP's access token but no authorization code.
        request("transferKeyWithIdPLogin", callback, "transferKey", transferKey, "accessToken", accessToken,
                "providerName", configuration.getProviderName(), "idPAccessToken", credential.getAccessToken());
    }
}
