/*
 * Static entry point of the purchase API: it holds one process-wide InternalInAppPurchase and the
 * application context, and routes public calls and activity lifecycle events to that instance.
 * initialize loads configuration, opens the purchase-log repository and builds the instance
 * through InAppFactoryManager. The query methods call initialize themselves and then act only if
 * the instance exists. Lifecycle forwarders log and skip when no instance is set. The deprecated
 * requestPurchase instead registers the callback under a transaction id and starts IAPActivity
 * with the item and that id as extras.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.internal.RepositoryMaster;
import com.milevo.mobill.api.model.Item;
import com.milevo.mobill.util.Logger;
import com.milevo.mobill.util.ObjectUtils;

public final class NEIAP {

    //일회용 재화를 구매하기 위해 구매 요청 시, 아이템 정보를 핸들링하기 위한 키
    static final String ITEM_KEY = "item";
    //콜백 등록과 호출에 사용하는 키
    static final String CALLBACK_KEY = "callbackId";

    /**
     * Holds the application context rather than the caller's context, so this static field keeps
     * no Activity alive.
     */
    private static Context sContext;
    /**
     * Null until initialize builds it; stays null if configuration fails or the factory returns
     * null.
     */
    private static InternalInAppPurchase mMobill;

    /*
     *
     *	Initialize Method
     *
     */

    static boolean initialize(Context context, INECallback callback) {
        // When an instance is already present, configuration and database opening are skipped, but
        // a fresh instance is still built and replaces the old one, so state held in the previous
        // wrapper is dropped.
        if (!ObjectUtils.isEmpty(mMobill)) {
            Logger.v("mMobill object is exist");
            setINEIAP(InAppFactoryManager.getInstance());
            return true;
        }

        Logger.d("mMobill is null");

        // Set before configuration runs, so it is kept even when initialize returns false.
        sContext = context.getApplicationContext();

        Logger.v("mMobill Configurations start");
        boolean result = InAppConfigurationManager.getInstance()
                .initialize(context.getApplicationContext(), callback);
        Logger.d("mMobill Configurations result: " + result);

        if (!result) {
            return false;
        } else {
            //구매로그 DB 오픈
            RepositoryMaster.open(context.getApplicationContext());

            // true reports configuration success only; the factory may still yield null, which the
            // callers below check separately.
            setINEIAP(InAppFactoryManager.getInstance());
            return true;
        }
    }

    /**
     * Reads the market from configuration for logging, so that market must be set by the time an
     * instance is injected.
     */
    private static void setINEIAP(InternalInAppPurchase internalInAppPurchase) {
        Logger.v("Inject IAP API interface");
        Logger.v("InAppConfigurationManager.getInstance().getMarket().getMarketId(): "
                + InAppConfigurationManager.getInstance().getMarket().getMarketId());
        Logger.v("InAppConfigurationManager.getInstance().getAppId(): "
                + InAppConfigurationManager.getInstance().getAppId());

        mMobill = internalInAppPurchase;
    }

    /**
     * Dereferences mMobill directly, so initialize must have succeeded first.
     */
    static void purchase(Activity activity, INEItem item, INECallback callback) {
        mMobill.requestPurchase(activity, item, callback);
    }

    static void onResume() {
        if (mMobill != null) {
            mMobill.onResume();
        } else {
            Logger.d("mMobill is null");
        }
    }

    static void onRestart() {
        if (mMobill != null) {
            mMobill.onRestart();
        } else {
            Logger.d("mMobill is null");
        }
    }

    static void onActivityResult(int requestCode, int resultCode, Intent receivedData) {
        if (mMobill != null) {
            mMobill.onActivityResult(requestCode, resultCode, receivedData);
        } else {
            Logger.d("mMobill is null");
        }
    }

    static void onDestroy() {
        if (mMobill != null) {
            mMobill.onDestroy();
        }
    }

    static Context getApplicationContext() {
        return sContext;
    }

    /*
     *
     *	Deprecated Method
     *
     */

    @Deprecated
    public static INEResult registerUserId(Object userId) {
        InAppConfigurationManager.getInstance().registerUserId(String.valueOf(userId));
        // Always reports success with code 0; the id is passed on as String.valueOf(userId), so
        // null becomes the text "null".
        return new InAppResult(true, 0, null);
    }

    @Deprecated
    public static INEItem createItem(long itemId, String currency, float price) {
        Logger.d("아이템의 고유번호::itemID: " + itemId);
        Logger.d("아이템의 통화 단위::currency: " + currency);
        Logger.d("아이템의 가격::price: " + price);
        return new Item(itemId, currency, price);
    }

    @Deprecated
    public static void requestPurchase(Activity activity, INEItem item,
                                       INECallback callback) {
        // The transaction id links the registered callback to this launch; IAPActivity receives it
        // under CALLBACK_KEY and the item under ITEM_KEY.
        Integer callbackId = CallbackManager.getTransactionId();
        Logger.d("callbackId: " + callbackId);
        CallbackManager.registerCallback(callbackId, callback);

        Logger.v("Push IAPActivity");
        Intent intent = new Intent(activity, IAPActivity.class);
        intent.putExtra(ITEM_KEY, item);
        intent.putExtra(CALLBACK_KEY, callbackId);
        activity.startActivity(intent);
    }

    @Deprecated
    public static void queryIncompletePurchases(final Activity activity,
                                                final INECallback callback) {
        // The boolean from initialize is ignored; whether mMobill exists decides if the query
        // runs.
        initialize(activity.getApplicationContext(), callback);
        if (!ObjectUtils.isEmpty(mMobill)) {
            mMobill.queryIncompletePurchases(activity, callback);
        } else {
            Logger.d("mMobill is null");
        }

    }

    /*
     *
     *	Available Method
     *
     */


    public static void queryItems(final Activity activity,
                                  final INECallback callback) {
        initialize(activity.getApplicationContext(), callback);
        if (!ObjectUtils.isEmpty(mMobill)) {
            mMobill.queryItems(activity, callback);
        } else {
            Logger.d("mMobill is null");
        }
    }

    public static void queryTCConsoleItems(final Activity activity,
                                           final INECallback callback) {
        initialize(activity.getApplicationContext(), callback);
        if (!ObjectUtils.isEmpty(mMobill)) {
            mMobill.queryTCConsoleItems(activity, callback);
        } else {
            Logger.d("mMobill is null");
        }
    }

    public static void processesIncompletePurchases(final Activity activity,
                                                    final INECallback callback) {
        initialize(activity.getApplicationContext(), callback);
        if (!ObjectUtils.isEmpty(mMobill)) {
            // The instance is first initialized for API use. A failed result goes straight to the
            // caller's callback, while on success the result object, cast to JsonElement, is
            // passed to processesIncompletePurchases with the same callback.
            mMobill.initializeForApi(activity, new INECallback() {
                @Override
                public void onCallback(INEResult result, Object resultObject) {
                    if (result.isSuccess() == false) {
                        Logger.d("mMobill.payment: " + mMobill.payment.toString());
                        callback.onCallback(result, resultObject);
                    } else {
                        mMobill.processesIncompletePurchases(activity, callback, (JsonElement) resultObject);
                    }
                }
            });
        } else {
            Logger.d("mMobill is null");
        }
    }

    /**
     * A non-Number appId throws ClassCastException and null throws NullPointerException; 42
     * arrives as an Integer and is registered as 42L.
     */
    public static void registerAppId(Object appId) {
        // Any number is taken: an int id autoboxes to Integer.
        InAppConfigurationManager.getInstance().registerAppId(((Number) appId).longValue());
    }

    public static void registerMarketId(Object marketId) {
        // Any object is accepted and converted with String.valueOf before registration.
        InAppConfigurationManager.getInstance().registerMarketId(String.valueOf(marketId));
    }

    /*
     * 서버 phase 설정
     *
     */
    public static void registerServerPhase(InAppServer serverPhase) {
        InAppConfigurationManager.getInstance().setServer(serverPhase);
    }

}
