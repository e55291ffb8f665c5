/*
 * Fetches launching info over the socket and caches the last successfully parsed result for later
 * reads. The request carries app version, store code, device key and country code from the system
 * info; the answer becomes a server error, a parse error or a LaunchingInfo. The getters return
 * the cache.
 */
package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * The launching info of the game (API "launching"): whether it is playable, a maintenance, CS contacts and
 * the IdPs. The status is asked again before each login.
 */
final class GamebaseLaunching {
    private static final String DOMAIN = GamebaseLaunching.class.getCanonicalName();
    private static final GamebaseLaunching INSTANCE = new GamebaseLaunching();

    /**
     * Replaced only when a reply parses; a failed request keeps the earlier value.
     */
    private LaunchingInfo launchingInfo;

    private GamebaseLaunching() {
    }

    static GamebaseLaunching getInstance() {
        return INSTANCE;
    }

    void requestLaunchingInfo(final GamebaseDataCallback<LaunchingInfo> callback) {
        GamebaseSystemInfo info = GamebaseSystemInfo.getInstance();
        JSONObject params = new JSONObject();
        try {
            params.put("appVersion", info.getAppVersion()).put("storeCode", info.getStoreCode())
                    .put("deviceKey", info.getDeviceKey()).put("countryCode", info.getCountryCode());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        GamebaseWebSocket.getInstance().request("launching", params, (webSocket, response, exception) -> {
            // A transport error leaves response unread; a reply with a non-success result becomes
            // a server error carrying the transaction id.
            if (exception == null && !response.isSuccess()) {
                exception = GamebaseError.newErrorByServerError(DOMAIN, "launching", response.getResultCode(),
                        response.getResultMessage(), Collections.singletonMap("transactionId",
                                (Object) response.getTransactionId()));
            }
            if (exception == null) {
                try {
                    launchingInfo = ValueObject.fromJson(response.getResponseData(), LaunchingInfo.class);
                } catch (Exception e) {
                    exception = GamebaseError.newError(DOMAIN, GamebaseError.INVALID_JSON_FORMAT, e);
                }
            }
            // On any error the callback gets null, even if an earlier info is cached.
            callback.onCallback(exception == null ? launchingInfo : null, exception);
        });
    }

    void requestGetLaunchingStatusIfNeedUpdate(final GamebaseDataCallback<LaunchingStatus> callback) {
        // Always sends a new launching request, which also refreshes the cache, and passes on only
        // its status.
        requestLaunchingInfo((info, exception) -> callback.onCallback(info == null ? null : info.getStatus(), exception));
    }

    LaunchingInfo getLaunchingInfo() {
        return launchingInfo;
    }

    LaunchingStatus getLaunchingStatus() {
        // This and getIdpInfo return null until a launching request has succeeded.
        return launchingInfo == null ? null : launchingInfo.getStatus();
    }

    Map<String, Object> getIdpInfo() {
        return launchingInfo == null ? null : launchingInfo.getIdpInfo();
    }
}
