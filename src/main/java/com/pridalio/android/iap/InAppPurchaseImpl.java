/*
 * Routes in-app purchase calls either to an adapter loaded by reflection or to the static NEIAP
 * API, depending on the registered market id. The register methods store each value in a field and
 * forward it to NEIAP, while setDebugMode only toggles Logger; the stored values are later
 * replayed onto each adapter. Every operation checks the market first: for InAppMarket.ONESTORE it
 * builds an adapter and delegates, otherwise it calls NEIAP and turns the INECallback result into
 * a JSON payload or an InAppPurchaseException. Registration should come before operations, because
 * an adapter receives only the values stored when it is created.
 */
package com.pridalio.android.iap;

import android.app.Activity;

import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.core.InAppMarket;
import com.milevo.mobill.api.core.InAppServer;
import com.milevo.mobill.api.core.NEIAP;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.util.Logger;
import com.pridalio.android.iap.exception.InAppPurchaseException;
import com.pridalio.android.iap.util.Reflection;

import org.json.JSONArray;
import org.json.JSONObject;

class InAppPurchaseImpl implements InAppPurchase {

    /**
     * Placeholder currency and price, used by the requestPurchase overload without currency or
     * price when it creates the NEIAP item.
     */
    static final String ITEM_NONE_CURRENCY = "N/A";
    static final float ITEM_NONE_PRICE = 0.0f;
    static final String CALLBACK_KEY = "callbackId";
    static final String ITEM_KEY = "item";
    /**
     * Defaults to InAppServer.REAL until registerServerPhase is called; the other fields keep Java
     * defaults (0, null, false) until their register call, and those defaults are what an adapter
     * receives if one is built earlier.
     */
    private InAppServer mServerPhase = InAppServer.REAL;
    private long mAppId;
    private String mMarketId;
    private String mUserId;
    private boolean mIsDebuggable;

    /**
     * Keeps the id for later adapters as well as registering it with NEIAP at once; an adapter
     * built by getInAppPurchaseV2 gets only the value stored here.
     */
    @Override
    public void registerUserId(final String userId) {
        this.mUserId = userId;
        NEIAP.registerUserId(userId);
    }

    /**
     * On the V2 path the adapter's three-argument overload is called, so currency and price reach
     * only the NEIAP path, where NEIAP.createItem builds them into the item.
     */
    @Override
    public void requestPurchase(
            Activity activity,
            long itemId,
            final String currency,
            final float price,
            final PurchaseCallback callback) {

        if(isSupportedV2(mMarketId)) {
            InAppPurchase inAppPurchase = this.getInAppPurchaseV2(mMarketId);
            if(inAppPurchase != null){
                inAppPurchase.requestPurchase(activity, itemId, callback);
            } else {
                // Reached when the adapter class could not be loaded or created; the caller still
                // gets one callback, with a null payload and an UNSUPPORTED_MARKET error.
                callback.onCallback(null, new InAppPurchaseException(
                        InAppExceptionType.UNSUPPORTED_MARKET.getErrorCode(),
                        InAppExceptionType.UNSUPPORTED_MARKET.getMessage()));
            }
        } else {
            NEIAP.requestPurchase(activity,
                    NEIAP.createItem(itemId, currency, price),
                    new INECallback() {
                        @Override
                        public void onCallback(INEResult result, Object o) {
                            Logger.i("NEIAP.requestPurchase.onCallback result: " + result.isSuccess());
                            // A failed INEResult becomes an InAppPurchaseException carrying its
                            // result code and string, with a null payload; on success the untyped
                            // object is cast to JSONObject, so any other type there would throw
                            // ClassCastException inside this callback.
                            if (!result.isSuccess()) {
                                callback.onCallback(null, new InAppPurchaseException(
                                        result.getResultCode(),
                                        result.getResultString()));
                            } else {
                                JSONObject purchase = (JSONObject) o;
                                callback.onCallback(purchase, null);
                            }
                        }
                    });
        }
    }

    /**
     * Same routing as the priced overload, but the NEIAP item gets ITEM_NONE_CURRENCY and
     * ITEM_NONE_PRICE, so item id 42 becomes createItem(42, "N/A", 0.0f).
     */
    @Override
    public void requestPurchase(
            Activity activity,
            long itemId,
            final PurchaseCallback callback) {

        if(isSupportedV2(mMarketId)) {
            InAppPurchase inAppPurchase = this.getInAppPurchaseV2(mMarketId);
            if(inAppPurchase != null){
                inAppPurchase.requestPurchase(activity, itemId, callback);
            } else {
                callback.onCallback(null, new InAppPurchaseException(
                        InAppExceptionType.UNSUPPORTED_MARKET.getErrorCode(),
                        InAppExceptionType.UNSUPPORTED_MARKET.getMessage()));
            }
        } else {
            NEIAP.requestPurchase(activity,
                    NEIAP.createItem(itemId, ITEM_NONE_CURRENCY, ITEM_NONE_PRICE),
                    new INECallback() {
                        @Override
                        public void onCallback(INEResult result, Object o) {
                            Logger.i("NEIAP.requestPurchase.onCallback result: " + result.isSuccess());
                            if (!result.isSuccess()) {
                                callback.onCallback(null, new InAppPurchaseException(
                                        result.getResultCode(),
                                        result.getResultString()));
                            } else {
                                JSONObject purchase = (JSONObject) o;
                                callback.onCallback(purchase, null);
                            }
                        }
                    });
        }
    }

    /**
     * On the NEIAP path this maps to queryIncompletePurchases, and a successful result is
     * delivered as a JSONArray.
     */
    @Override
    public void queryPurchases(Activity activity, final PurchaseListCallback callback) {
        if(isSupportedV2(mMarketId)) {
            InAppPurchase inAppPurchase = this.getInAppPurchaseV2(mMarketId);
            if(inAppPurchase != null){
                inAppPurchase.queryPurchases(activity, callback);
            } else {
                callback.onCallback(null, new InAppPurchaseException(
                        InAppExceptionType.UNSUPPORTED_MARKET.getErrorCode(),
                        InAppExceptionType.UNSUPPORTED_MARKET.getMessage()));
            }
        } else {
            NEIAP.queryIncompletePurchases(activity, new INECallback() {
                @Override
                public void onCallback(INEResult result, Object o) {
                    Logger.i("NEIAP.queryIncompletePurchases.onCallback result: " + result.isSuccess());
                    if (!result.isSuccess()) {
                        callback.onCallback(null, new InAppPurchaseException(
                                result.getResultCode(),
                                result.getResultString()));
                    } else {
                        JSONArray incompletePurchases = (JSONArray) o;
                        callback.onCallback(incompletePurchases, null);
                    }
                }
            });
        }
    }

    /**
     * Successful NEIAP results are cast to JSONArray and passed on as the list; failures reach the
     * callback as an exception with a null list.
     */
    @Override
    public void queryItems(Activity activity, final ItemListCallback callback) {
        if(isSupportedV2(mMarketId)) {
            InAppPurchase inAppPurchase = this.getInAppPurchaseV2(mMarketId);
            if(inAppPurchase != null){
                inAppPurchase.queryItems(activity, callback);
            } else {
                callback.onCallback(null, new InAppPurchaseException(
                        InAppExceptionType.UNSUPPORTED_MARKET.getErrorCode(),
                        InAppExceptionType.UNSUPPORTED_MARKET.getMessage()));
            }
        } else {
            NEIAP.queryItems(activity, new INECallback() {
                @Override
                public void onCallback(INEResult result, Object o) {
                    Logger.i("NEIAP.queryItems.onCallback result: " + result.isSuccess());
                    if (!result.isSuccess()) {
                        callback.onCallback(null, new InAppPurchaseException(
                                result.getResultCode(),
                                result.getResultString()));
                    } else {
                        JSONArray purchases = (JSONArray) o;
                        callback.onCallback(purchases, null);
                    }
                }
            });
        }
    }

    /**
     * Same shape as queryItems, differing only in the NEIAP call and the adapter method it
     * delegates to.
     */
    @Override
    public void queryTCConsoleItems(Activity activity, final ItemListCallback callback) {
        if(isSupportedV2(mMarketId)) {
            InAppPurchase inAppPurchase = this.getInAppPurchaseV2(mMarketId);
            if(inAppPurchase != null){
                inAppPurchase.queryTCConsoleItems(activity, callback);
            } else {
                callback.onCallback(null, new InAppPurchaseException(
                        InAppExceptionType.UNSUPPORTED_MARKET.getErrorCode(),
                        InAppExceptionType.UNSUPPORTED_MARKET.getMessage()));
            }
        } else {
            NEIAP.queryTCConsoleItems(activity, new INECallback() {
                @Override
                public void onCallback(INEResult result, Object o) {
                    Logger.i("NEIAP.queryTCConsoleItems.onCallback result: " + result.isSuccess());
                    if (!result.isSuccess()) {
                        callback.onCallback(null, new InAppPurchaseException(
                                result.getResultCode(),
                                result.getResultString()));
                    } else {
                        JSONArray purchases = (JSONArray) o;
                        callback.onCallback(purchases, null);
                    }
                }
            });
        }
    }

    /**
     * Unlike the query methods, a successful NEIAP result here is cast to a single JSONObject, not
     * a JSONArray.
     */
    @Override
    public void processesIncompletePurchases(Activity activity,
                                             final IncompletePurchasesCallback callback) {
        if(isSupportedV2(mMarketId)) {
            InAppPurchase inAppPurchase = this.getInAppPurchaseV2(mMarketId);
            if(inAppPurchase != null){
                inAppPurchase.processesIncompletePurchases(activity, callback);
            } else {
                callback.onCallback(null, new InAppPurchaseException(
                        InAppExceptionType.UNSUPPORTED_MARKET.getErrorCode(),
                        InAppExceptionType.UNSUPPORTED_MARKET.getMessage()));
            }
        } else {
            NEIAP.processesIncompletePurchases(activity, new INECallback() {
                @Override
                public void onCallback(INEResult result, Object o) {
                    Logger.i("NEIAP.processesIncompletePurchases.onCallback result: " + result.isSuccess());
                    if (!result.isSuccess()) {
                        callback.onCallback(null, new InAppPurchaseException(
                                result.getResultCode(),
                                result.getResultString()));
                    } else {
                        JSONObject jsonObject = (JSONObject) o;
                        callback.onCallback(jsonObject, null);
                    }
                }
            });
        }
    }

    /**
     * Because a new adapter is built for every V2 operation, a changed value takes effect on the
     * next operation, not on one already started.
     */
    @Override
    public void registerAppId(long appId) {
        mAppId = appId;
        NEIAP.registerAppId(appId);
    }

    @Override
    public void registerMarketId(String storeId) {
        // Changing the market id switches routing for all later calls, since every operation
        // checks mMarketId again through isSupportedV2.
        mMarketId = storeId;
        NEIAP.registerMarketId(storeId);
    }

    @Override
    public void registerServerPhase(InAppServer inAppServer) {
        mServerPhase = inAppServer;
        NEIAP.registerServerPhase(inAppServer);
    }

    /**
     * The flag is also replayed to each adapter through its own setDebugMode; nothing is sent to
     * NEIAP here.
     */
    @Override
    public void setDebugMode(boolean useLog) {
        mIsDebuggable = useLog;
        if (useLog) {
            Logger.enableLog();
        } else {
            Logger.disableLog();
        }
    }

    /**
     * Calls equalsIgnoreCase on the constant's id, so a null mMarketId (never registered) yields
     * false and the NEIAP path is taken; any letter case of the ONESTORE market id routes to V2.
     */
    private boolean isSupportedV2(String marketId){
        return InAppMarket.ONESTORE.getMarketId().equalsIgnoreCase(marketId);
    }

    /**
     * Creates a new adapter on every call through Reflection.newInstance and replays app id,
     * market id, server phase, user id and debug flag in that order. Returns null if the class is
     * missing or cannot be created, which callers report as UNSUPPORTED_MARKET. Callers reach it
     * only after isSupportedV2 returned true, so marketId is non-null here.
     */
    private InAppPurchase getInAppPurchaseV2(String marketId){
        InAppPurchase iapImpl = null;

        if(marketId.equalsIgnoreCase(InAppMarket.ONESTORE.getMarketId())){
            String iapLegacyAdapterClassName = "com.pridalio.android.iap.legacy.IapLegacyAdapter";
            try {
                Object legacyObj = Reflection.newInstance(iapLegacyAdapterClassName);
                // The cast expects the loaded class to implement InAppPurchase; a
                // ClassCastException is not among the caught exceptions and would reach the
                // calling operation.
                iapImpl = (InAppPurchase)legacyObj;
                iapImpl.registerAppId(mAppId);
                iapImpl.registerMarketId(mMarketId);
                iapImpl.registerServerPhase(mServerPhase);
                iapImpl.registerUserId(mUserId);
                iapImpl.setDebugMode(mIsDebuggable);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        return iapImpl;
    }
}
