/*
 * Runs the startup sequence and owns the single purchase module and launching popup. initialize
 * fills the system info from the configuration, initializes the purchase module, then asks the
 * server for launching info; only on success does it set up authentication, mark itself
 * initialized and answer the caller, possibly after a maintenance popup. getPurchase reads the
 * stored configuration and the current user on every call.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pridalio.android.gamebase.base.purchase.Purchasable;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.ui.LaunchingPopup;
import com.pridalio.android.gamebase.purchase.iap.PurchaseIAPAdapter;

/**
 * Starts the game-platform part: system info, launching, authentication and the purchase module.
 */
final class GamebaseCore {
    private static final GamebaseCore INSTANCE = new GamebaseCore();

    private final Purchasable purchase = new PurchaseIAPAdapter();
    private final LaunchingPopup launchingPopup = new LaunchingPopup();
    /**
     * volatile because it is written in the launching callback and may be read from other threads.
     */
    private volatile boolean initialized;

    private GamebaseCore() {
    }

    static GamebaseCore getInstance() {
        return INSTANCE;
    }

    boolean isInitialized() {
        return initialized;
    }

    void initialize(final Activity activity, final GamebaseConfiguration configuration,
                    final GamebaseDataCallback<LaunchingInfo> callback) {
        final Context context = activity.getApplicationContext();
        GamebaseSystemInfo info = GamebaseSystemInfo.getInstance();
        // The system info is filled first because the launching request and the socket read app
        // id, version, store code and API version from it.
        info.initialize(context);
        info.setAppId(configuration.getAppId());
        info.setAppVersion(configuration.getAppVersion());
        info.setZoneType(configuration.getZoneType());
        info.setServerApiVersion(BuildConfig.SERVER_API_VERSION);
        info.setStoreCode(configuration.getStoreCode());
        info.setConfiguration(configuration);
        purchase.init();

        GamebaseLaunching.getInstance().requestLaunchingInfo((launchingInfo, exception) -> {
            if (exception != null) {
                callback.onCallback(null, exception);
                return;
            }
            // Sandbox is any zone other than "real": "alpha" or "beta" give true, "REAL" gives
            // false.
            GamebaseAuth.getInstance().initialize(context, !"real".equalsIgnoreCase(configuration.getZoneType()),
                    configuration.isEnablePopup(), configuration.isEnableBanPopup());
            initialized = true;
            // With a maintenance and both popup flags on, the caller is answered only from the
            // popup's close callback; otherwise at once.
            if (launchingInfo.getMaintenance() != null && configuration.isEnablePopup()
                    && configuration.isEnableLaunchingStatusPopup()) {
                launchingPopup.showMaintenancePopup(activity, launchingInfo,
                        () -> callback.onCallback(launchingInfo, null));
                return;
            }
            callback.onCallback(launchingInfo, null);
        });
    }

    /** The purchase module, set up for the logged-in user. */
    Purchasable getPurchase() {
        GamebaseSystemInfo info = GamebaseSystemInfo.getInstance();
        String userId = GamebaseAuth.getInstance().getUserId();
        // Re-initialized on every call so it carries the user logged in now; with no user, an
        // empty id is passed.
        purchase.initializePurchase(info.getZoneType(), info.isDebugMode(), info.getConfiguration().getIapAppId(),
                info.getStoreCode(), userId == null ? "" : userId);
        return purchase;
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        launchingPopup.onActivityResult(requestCode, resultCode, data);
    }
}
