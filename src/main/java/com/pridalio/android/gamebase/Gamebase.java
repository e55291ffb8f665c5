/*
 * Static entry points that keep no state of their own and pass each call to one of three
 * singletons: the core for setup, activity results and purchases, the auth singleton for login,
 * mappings and account queries, and the system info for debug mode. Purchase calls first fetch the
 * purchase module from the core, which re-initializes it with the current user and the stored
 * configuration before returning it, so a purchase made before login carries an empty user id.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Intent;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.data.TransferKeyInfo;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.purchase.Purchasable.PurchaseCallback;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

import java.util.List;
import java.util.Map;

/**
 * The game platform's API: initialize first, then log in, and buy through the purchase calls.
 */
public final class Gamebase {
    private Gamebase() {
    }

    /**
     * The callback gets the launching info once the server answers; on a server or parse error it
     * gets null and the error, and this call does not set isInitialized to true.
     */
    public static void initialize(Activity activity, GamebaseConfiguration configuration,
                                  GamebaseDataCallback<LaunchingInfo> callback) {
        GamebaseCore.getInstance().initialize(activity, configuration, callback);
    }

    /**
     * Becomes true as soon as a launching request succeeds, already before any maintenance popup
     * has been closed.
     */
    public static boolean isInitialized() {
        return GamebaseCore.getInstance().isInitialized();
    }

    /**
     * Kept in the system info; each purchase call reads it when the purchase module is
     * re-initialized, so a change takes effect on the next purchase call.
     */
    public static void setDebugMode(boolean debugMode) {
        GamebaseSystemInfo.getInstance().setDebugMode(debugMode);
    }

    public static boolean isDebugMode() {
        return GamebaseSystemInfo.getInstance().isDebugMode();
    }

    /**
     * Passes the same result first to the auth singleton, then to the core, which hands it to the
     * launching popup.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        GamebaseAuth.getInstance().onActivityResult(requestCode, resultCode, data);
        GamebaseCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // Authentication

    public static void login(Activity activity, String providerName, Map<String, Object> additionalInfo,
                             GamebaseDataCallback<AuthToken> callback) {
        // This overload names the provider and adds provider data in a map; the next one takes a
        // credential already obtained.
        GamebaseAuth.getInstance().login(activity, providerName, additionalInfo, callback);
    }

    public static void login(Activity activity, AuthProviderCredential credential,
                             GamebaseDataCallback<AuthToken> callback) {
        GamebaseAuth.getInstance().login(activity, credential, callback);
    }

    public static void loginForLastLoggedInProvider(Activity activity, GamebaseDataCallback<AuthToken> callback) {
        GamebaseAuth.getInstance().loginForLastLoggedIn(activity, callback);
    }

    /**
     * forceMapping is passed unchanged; as with login, one overload names the provider and the
     * other takes a credential.
     */
    public static void addMapping(Activity activity, String providerName, boolean forceMapping,
                                  Map<String, Object> additionalInfo, GamebaseDataCallback<AuthToken> callback) {
        GamebaseAuth.getInstance().addMapping(activity, providerName, forceMapping, additionalInfo, callback);
    }

    public static void addMapping(Activity activity, boolean forceMapping, AuthProviderCredential credential,
                                  GamebaseDataCallback<AuthToken> callback) {
        GamebaseAuth.getInstance().addMapping(activity, forceMapping, credential, callback);
    }

    public static void removeMapping(Activity activity, String providerName, GamebaseCallback callback) {
        GamebaseAuth.getInstance().removeMapping(activity, providerName, callback);
    }

    public static void logout(Activity activity, GamebaseCallback callback) {
        GamebaseAuth.getInstance().logout(activity, callback);
    }

    public static void withdraw(Activity activity, GamebaseCallback callback) {
        GamebaseAuth.getInstance().withdraw(activity, callback);
    }

    /**
     * expiresIn is a long passed unchanged; the issued key info arrives through the callback.
     */
    public static void issueTransferKey(long expiresIn, GamebaseDataCallback<TransferKeyInfo> callback) {
        GamebaseAuth.getInstance().issueTransferKey(expiresIn, callback);
    }

    public static void requestTransfer(String transferKey, GamebaseDataCallback<AuthToken> callback) {
        GamebaseAuth.getInstance().requestTransfer(transferKey, callback);
    }

    /**
     * This and the following queries return synchronously from the auth singleton, without a
     * callback.
     */
    public static boolean isLoggedIn() {
        return GamebaseAuth.getInstance().isLogin();
    }

    public static String getUserID() {
        return GamebaseAuth.getInstance().getUserId();
    }

    public static String getAccessToken() {
        return GamebaseAuth.getInstance().getAccessToken();
    }

    public static String getLastLoggedInProvider() {
        return GamebaseAuth.getInstance().getLastLoggedInProvider();
    }

    public static List<String> getAuthMappingList() {
        return GamebaseAuth.getInstance().getMappingList();
    }

    public static BanInfo getBanInfo() {
        return GamebaseAuth.getInstance().getBanInfo();
    }

    public static String getAuthProviderUserID(String providerName) {
        return GamebaseAuth.getInstance().getAuthProviderUserId(providerName);
    }

    public static String getAuthProviderAccessToken(String providerName) {
        return GamebaseAuth.getInstance().getAuthProviderAccessToken(providerName);
    }

    public static AuthProviderProfile getAuthProviderProfile(String providerName) {
        return GamebaseAuth.getInstance().getAuthProviderProfile(providerName);
    }

    // Purchases, for the logged-in user

    public static void requestPurchase(Activity activity, long itemSeq, PurchaseCallback<PurchasableReceipt> callback) {
        // Each purchase call goes through getPurchase, which re-initializes the module with zone,
        // debug mode, IAP app id, store code and the current user id before the request is made.
        GamebaseCore.getInstance().getPurchase().requestPurchase(activity, itemSeq, callback);
    }

    public static void requestItemListOfNotConsumed(Activity activity,
                                                    PurchaseCallback<List<PurchasableReceipt>> callback) {
        // Like every purchase call here, the result or error comes back through a PurchaseCallback
        // rather than a GamebaseDataCallback.
        GamebaseCore.getInstance().getPurchase().requestItemListOfNotConsumed(activity, callback);
    }

    public static void requestRetryTransaction(Activity activity,
                                               PurchaseCallback<PurchasableRetryTransactionResult> callback) {
        GamebaseCore.getInstance().getPurchase().requestRetryTransaction(activity, callback);
    }

    public static void requestItemListPurchasable(Activity activity, PurchaseCallback<List<PurchasableItem>> callback) {
        GamebaseCore.getInstance().getPurchase().requestItemListPurchasable(activity, callback);
    }

    public static void requestItemListAtIAPConsole(Activity activity, PurchaseCallback<List<PurchasableItem>> callback) {
        GamebaseCore.getInstance().getPurchase().requestItemListAtIAPConsole(activity, callback);
    }

    public static void requestItemListAtMarketConsole(Activity activity,
                                                      PurchaseCallback<List<PurchasableItem>> callback) {
        GamebaseCore.getInstance().getPurchase().requestItemListAtMarketConsole(activity, callback);
    }
}
