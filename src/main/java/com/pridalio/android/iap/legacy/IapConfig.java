/*
 * Holds the process-wide purchase settings (user id, app number, market, server phase) in one
 * lazily created instance and builds store clients from them. The register methods of
 * IapLegacyAdapter write these fields, and both create methods read them at call time, so settings
 * must be registered before a client is built. Each create method first fills an empty market with
 * "ONESTORE" and an empty phase with "REAL", and writes those defaults back into the fields.
 */
package com.pridalio.android.iap.legacy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.milevo.mobill.util.NetworkUtils;
import com.pridalio.android.iap.StoreApi;
import com.pridalio.android.iap.StoreConfig;
import com.pridalio.android.iap.StoreFactory;
import com.pridalio.android.iap.api.DebugLog;
import com.pridalio.android.iap.api.IapService;
import com.pridalio.android.iap.util.AppInfo;
import com.pridalio.android.iap.onestore.OneStoreSdk;

class IapConfig {
    /**
     * The nested holder class is loaded only on the first getInstance call, which gives lazy
     * creation with the class loader's thread-safe initialization.
     */
    private static class InstanceHolder {
        private static final IapConfig INSTANCE = new IapConfig();
    }

    @Nullable
    private String userId;
    /**
     * Stays 0 until registered; it is sent as a decimal string, so 0 becomes "0".
     */
    private long appId;
    @Nullable
    private String marketId;
    @Nullable
    private String serverPhase;

    private IapConfig() {
    }

    static IapConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Switches the library's logging and the store SDK's debug flag together.
     */
    void setDebugMode(boolean debugMode) {
        DebugLog.setEnabled(debugMode);
        OneStoreSdk.setDebugMode(debugMode);
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    long getAppId() {
        return appId;
    }

    void setAppId(long appId) {
        this.appId = appId;
    }

    String getMarketId() {
        return marketId;
    }

    void setMarketId(String marketId) {
        this.marketId = marketId;
    }

    String getServerPhase() {
        return serverPhase;
    }

    void setServerPhase(String serverPhase) {
        this.serverPhase = serverPhase;
    }

    @NonNull
    synchronized StoreApi createPurchaseClient(@NonNull final Context context) {
        if (TextUtils.isEmpty(marketId)) {
            marketId = "ONESTORE";
        }

        if (TextUtils.isEmpty(serverPhase)) {
            serverPhase = "REAL";
        }

        // The app label is passed as the user key and the locale from NetworkUtils as the country
        // code; the query client built below carries neither.
        final StoreConfig storeConfig = StoreConfig.builder()
                .setAppSequence(String.valueOf(appId))
                .setUserKey(AppInfo.getAppLabel(context))
                .setStoreCode(marketId)
                .setServiceZone(serverPhase)
                .setCountryCode(NetworkUtils.getLocale(context))
                .build();
        return StoreFactory.createStore(context, storeConfig);
    }

    @NonNull
    synchronized IapService createQueryClient(@NonNull Context context) {
        if (TextUtils.isEmpty(marketId)) {
            marketId = "ONESTORE";
        }

        if (TextUtils.isEmpty(serverPhase)) {
            serverPhase = "REAL";
        }

        return new IapService.Builder()
                .setStoreCode(marketId)
                .setServiceZone(serverPhase)
                .setAppSeq(String.valueOf(appId))
                .build();
    }
}
