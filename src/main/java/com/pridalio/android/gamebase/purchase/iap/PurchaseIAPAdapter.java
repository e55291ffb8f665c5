/*
 * Connects an in-app purchase SDK, reached through InAppPurchases.InAppPurchase, to the
 * Purchasable interface. initializePurchase registers the server phase, debug mode, app id, market
 * id and user id with the SDK and keeps the store code. Each request method then forwards to one
 * SDK call and turns the JSON the SDK returns into typed receipts, items or a retry result through
 * ValueObject.fromJson. Every SDK callback follows the same order: an SDK exception is mapped by
 * getResultError, then a null result becomes an error, then a parse failure becomes an error, and
 * only then is onSuccess called. A static flag allows one requestPurchase at a time across all
 * instances, and every request method refuses to run while the stored store code is "TS".
 */
package com.pridalio.android.gamebase.purchase.iap;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.milevo.mobill.api.core.InAppServer;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.purchase.Purchasable;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.iap.InAppPurchase;
import com.pridalio.android.iap.InAppPurchases;
import com.pridalio.android.iap.exception.InAppPurchaseException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IAPS(IAP+IAP Server)용 {@link Purchasable} 인터페이스의 구현체 클래스
 */
public class PurchaseIAPAdapter implements Purchasable {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = PurchaseIAPAdapter.class.getSimpleName();
    /**
     * Fully qualified class name, used as the domain of every GamebaseError built here, so callers
     * can tell which adapter produced an error.
     */
    private static final String DOMAIN = PurchaseIAPAdapter.class.getCanonicalName();

    /**
     * Static, so the flag is shared by every adapter instance in the process. It is read and
     * written only through the two synchronized accessors below, which lock on the class object.
     */
    private static boolean IS_PROCESSING_PURCHASE = false;
    /**
     * Set only at the end of initializePurchase. It stays null until then, and a null value makes
     * the OneStore v16 check return false.
     */
    private String mStoreCode = null;

    /**
     * Synchronized so that a write from an SDK callback thread is seen by a later requestPurchase
     * call on another thread.
     */
    private static synchronized boolean getIsProcessingPurchase() {
        return IS_PROCESSING_PURCHASE;
    }

    private static synchronized void setIsProcessingPurchase(boolean isProcessingPurchase) {
        PurchaseIAPAdapter.IS_PROCESSING_PURCHASE = isProcessingPurchase;
    }

    /**
     * 결과에서 오류를 가져온다
     *
     * @param e IAP 전용 예외 클래스
     * @return {@link GamebaseException} 에러 객체
     */
    private GamebaseException getResultError(InAppPurchaseException e) {
        // A null exception means the SDK call succeeded, and every caller treats the null it gets
        // back as "no error" and goes on to check the result.
        if (e == null) {
            return null;
        }

        GamebaseException error;
        try {
            // getErrorCode is read inside the try so that any exception it throws falls to the
            // catch below and still yields PURCHASE_EXTERNAL_LIBRARY_ERROR rather than escaping
            // into the SDK callback.
            int errorCode = e.getErrorCode();
            InAppExceptionType errorType = null;

            // Linear search over the enum, where the first constant whose code matches wins. If no
            // constant matches, errorType stays null and the unknown-code branch is taken.
            for (InAppExceptionType type : InAppExceptionType.values()) {
                if (type.getErrorCode() == errorCode) {
                    errorType = type;
                    break;
                }
            }

            if (errorType != null) {
                // User cancel and forced termination of the activity by the system both map to
                // PURCHASE_USER_CANCELED, so callers cannot tell these two cases apart.
                if (errorType == InAppExceptionType.USER_CANCEL) {
                    Logger.d(TAG, "User canceled purchase.");
                    error = GamebaseError.newError(DOMAIN, GamebaseError.PURCHASE_USER_CANCELED);
                } else if (errorType == InAppExceptionType.FORCED_TERMINATION_ERROR) { // 시스템에 의해 강제로 액티비티가 종료된 경우
                    Logger.d(TAG, "Activity has been forcibly terminated.");
                    error = GamebaseError.newError(DOMAIN, GamebaseError.PURCHASE_USER_CANCELED);
                } else if (errorType == InAppExceptionType.INAPP_ONGATE_CASH_INSUFFICIENT_ERROR) {
                    Logger.w(TAG, "Ongate cash is insufficient.");
                    error = GamebaseError.newError(DOMAIN, GamebaseError.PURCHASE_NOT_ENOUGH_CASH);
                } else {
                    // Any other known type is wrapped in a GamebaseException that takes the SDK
                    // exception class name as its domain and keeps the SDK's code and message,
                    // with the original exception as its cause. The enum's message is appended to
                    // the Gamebase error.
                    Logger.w(TAG, "[InAppPurchaseException] errorType : " + errorType.getMessage() + ", exception : " + e.getMessage());
                    error = GamebaseError.newErrorWithAppendMessage(
                            DOMAIN,
                            GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                            errorType.getMessage(),
                            new GamebaseException(InAppPurchaseException.class.getSimpleName(), errorCode, e.getMessage(), e));
                }
            } else {
                // A code that no enum constant defines is still reported as an external library
                // error, with the raw SDK exception kept as the cause.
                error = GamebaseError.newErrorWithAppendMessage(
                        DOMAIN,
                        GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                        "There is not defined errorType in the InAppPurchaseErrorType.",
                        e);
            }
        } catch (Exception ex) {
            // Reached when reading the code or building the error throws. The message of that
            // exception is appended, and the original SDK exception stays the cause.
            error = GamebaseError.newErrorWithAppendMessage(
                    DOMAIN,
                    GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                    "There is not errorCode in the InAppPurchaseException : " + ex.getLocalizedMessage(),
                    e);
        }

        return error;
    }

    /**
     * 어댑터 버전과 IAP SDK 버전을 로그로 출력한다. <br>
     */
    @Override
    public void init() {
        // Only logs the adapter build and the SDK version. Nothing is registered with the SDK
        // here.
        String iapSdkVersion = InAppPurchases.getSdkVersion();
        Logger.d(TAG, "Purchase IAP Adapter Version: " + PurchaseAdapterVersion.BUILD);
        Logger.d(TAG, "TOAST Cloud IAP SDK Version: " + iapSdkVersion);
    }


    @Override
    public void initializePurchase(@NonNull String zoneType, boolean debugMode, long appId, @NonNull String storeCode, @NonNull String userId) {
        // All arguments are logged, including the user id, at debug level.
        Logger.d(TAG, "initializePurchase(" + zoneType + ", " + debugMode + ", " + appId + ", "
                + storeCode + ", " + userId + ")");

        // The match is case-sensitive: "alpha" gives ALPHA and "beta" gives BETA, while "real",
        // "Alpha" or any other string falls through to REAL. A null zoneType would throw
        // NullPointerException at the switch on a String.
        InAppServer appType = InAppServer.REAL;
        switch (zoneType) {
            case "alpha":
                appType = InAppServer.ALPHA;
                break;
            case "beta":
                appType = InAppServer.BETA;
                break;
            default:
                break;
        }

        // Registration order is phase, debug mode, app id, market id, user id. Only the market id
        // step can be skipped or have its failure absorbed.
        InAppPurchases.InAppPurchase.registerServerPhase(appType);
        InAppPurchases.InAppPurchase.setDebugMode(debugMode);
        InAppPurchases.InAppPurchase.registerAppId(appId);
        // Only registerMarketId is guarded, so a failure there is logged and initialisation goes
        // on to register the user id.
        try {
            // A null or empty store code skips market registration entirely, since
            // TextUtils.isEmpty is true for both.
            if (!TextUtils.isEmpty(storeCode)) {
                // 마켓 코드를 등록한다.
                InAppPurchases.InAppPurchase.registerMarketId(storeCode);
            }
        } catch (Exception e) {
            Logger.e(TAG, "[Exception] InAppPurchases.InAppPurchase.registerMarketId(" + storeCode + ") : " + e.getMessage());
        }

        InAppPurchases.InAppPurchase.registerUserId(userId);

        // Stored even when registration was skipped or threw, so the "TS" check in the request
        // methods always sees the value the caller passed.
        mStoreCode = storeCode;
    }

    /**
     * 구매할 아이템을 구매한다. <br>
     */
    @Override
    public void requestPurchase(@NonNull final Activity activity, final long itemSeq, @NonNull final PurchaseCallback<PurchasableReceipt> callback) {
        Logger.d(TAG, "requestPurchase(" + itemSeq + ")");

        // When a purchase is still pending, the request is rejected at once without touching the
        // SDK, and the flag is left as it is.
        if (getIsProcessingPurchase()) {
            Logger.w(TAG, "Not finished previous purchasing yet.");

            callback.onError(GamebaseError.newError(DOMAIN, GamebaseError.PURCHASE_NOT_FINISHED_PREVIOUS_PURCHASING));
        } else {
            // 원스토어 v16 이하 스토어 코드는 지원하지 않는다.
            if (isStoreCodeIsOneStoreV16()) {
                // Reported as an external library error with an appended message, and the
                // processing flag is not set, so later purchases are unaffected.
                callback.onError(GamebaseError.newErrorWithAppendMessage(
                        DOMAIN,
                        GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                        "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"
                ));
                return;
            }

            // Set before handing off to the SDK, so any requestPurchase that arrives while this
            // one waits for its callback is rejected above.
            setIsProcessingPurchase(true);
            InAppPurchases.InAppPurchase.requestPurchase(activity, itemSeq, new InAppPurchase.PurchaseCallback() {
                @Override
                public void onCallback(final JSONObject result, final InAppPurchaseException exception) {
                    Logger.d(TAG, "requestPurchase.onCallback()");

                    // Each of the four exits below calls the caller's callback first and clears
                    // the flag afterwards. A purchase started synchronously from inside that
                    // callback therefore still sees the flag set and is rejected.
                    GamebaseException err = getResultError(exception);
                    if (err != null) {
                        callback.onError(err);
                        setIsProcessingPurchase(false);
                        return;
                    }

                    // Covers the case where the SDK reports neither an exception nor a result,
                    // which would otherwise throw on result.toString() below.
                    if (result == null) {
                        Logger.w(TAG, "exception/result : null");

                        err = GamebaseError.newErrorWithAppendMessage(
                                DOMAIN,
                                GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                                "The 'result(JSONObject)' is null!"
                        );

                        callback.onError(err);
                        setIsProcessingPurchase(false);
                        return;
                    }

                    // The full receipt JSON is logged at info level before parsing.
                    Logger.i(TAG, "result : " + result.toString());

                    final PurchasableReceipt receipt;
                    try {
                        // The JSONObject goes through its string form into ValueObject.fromJson.
                        // The anonymous TypeToken subclass keeps the target type at runtime.
                        receipt = (PurchasableReceipt) ValueObject.fromJson(result.toString(), new TypeToken<PurchasableReceipt>() {
                        }.getType());
                    } catch (Exception e) {
                        err = GamebaseError.newErrorWithAppendMessage(
                                DOMAIN,
                                GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                                "Can't parse the JSON data to the PurchasableReceipt instance!"
                        );

                        callback.onError(err);
                        setIsProcessingPurchase(false);
                        return;
                    }

                    // Success is delivered before the flag is cleared, the same order as on the
                    // error paths.
                    callback.onSuccess(receipt);
                    setIsProcessingPurchase(false);
                }
            });
        }
    }

    /**
     * 마켓에서 아이템 리스트 중 소비되지 않은 아이템의 정보를 가져와 콜백으로 전달한다. <br>
     */
    @Override
    public void requestItemListOfNotConsumed(@NonNull final Activity activity, @NonNull final PurchaseCallback<List<PurchasableReceipt>> callback) {
        // Unlike requestPurchase, this method and the other query methods use no processing flag,
        // so they may run concurrently with each other and with a purchase.
        Logger.d(TAG, "requestItemListOfNotConsumed()");

        // 원스토어 v16 이하 스토어 코드는 지원하지 않는다.
        if (isStoreCodeIsOneStoreV16()) {
            callback.onError(GamebaseError.newErrorWithAppendMessage(
                    DOMAIN,
                    GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                    "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"
            ));
            return;
        }

        // The callback follows the same sequence as the purchase callback: mapped SDK error, then
        // null result, then parse failure, then success.
        InAppPurchases.InAppPurchase.queryPurchases(activity, new InAppPurchase.PurchaseListCallback() {
            @Override
            public void onCallback(final JSONArray result, final InAppPurchaseException exception) {
                Logger.d(TAG, "requestItemListOfNotConsumed.onCallback()");

                // A non-null error ends the callback here, and result is not inspected even if it
                // is non-null.
                GamebaseException err = getResultError(exception);
                if (err != null) {
                    callback.onError(err);
                    return;
                }

                if (result == null) {
                    Logger.w(TAG, "exception/result : null");

                    err = GamebaseError.newErrorWithAppendMessage(
                            DOMAIN,
                            GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                            "The 'result(JSONArray)' is null!"
                    );

                    callback.onError(err);
                    return;
                }

                Logger.i(TAG, "result : " + result.toString());

                final List<PurchasableReceipt> resultList;
                try {
                    // The unchecked cast relies on the TypeToken describing List of
                    // PurchasableReceipt, and each array element is parsed into a receipt.
                    resultList = (List<PurchasableReceipt>) ValueObject.fromJson(result.toString(), new TypeToken<List<PurchasableReceipt>>() {
                    }.getType());
                } catch (Exception e) {
                    err = GamebaseError.newErrorWithAppendMessage(
                            DOMAIN,
                            GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                            "Can't parse the JSON data to the list of the 'PurchasableReceipt' instance!"
                    );

                    callback.onError(err);
                    return;
                }

                callback.onSuccess(resultList);
            }
        });
    }

    /**
     * 소비되지 않은 아이템의 트랜잭션을 진행한다.<br>
     *
     * @param activity 하나의 액티비티에서 호출 시킬 수 있도록 현재 화면의 액티비티
     * @param callback 처리 결과 또는 오류를 전달받는 콜백
     */
    @Override
    public void requestRetryTransaction(@NonNull final Activity activity, @NonNull final PurchaseCallback<PurchasableRetryTransactionResult> callback) {
        // The method retries transactions for purchases left incomplete, and its result is a
        // single object, not a list.
        Logger.d(TAG, "requestRetryTransaction()");

        // 원스토어 v16 이하 스토어 코드는 지원하지 않는다.
        if (isStoreCodeIsOneStoreV16()) {
            callback.onError(GamebaseError.newErrorWithAppendMessage(
                    DOMAIN,
                    GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                    "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"
            ));
            return;
        }

        // The SDK call that processes incomplete purchases hands back one JSONObject, which is
        // parsed into PurchasableRetryTransactionResult.
        InAppPurchases.InAppPurchase.processesIncompletePurchases(activity, new InAppPurchase.IncompletePurchasesCallback() {
            @Override
            public void onCallback(final JSONObject result, final InAppPurchaseException exception) {
                Logger.d(TAG, "requestRetryTransaction.onCallback()");

                GamebaseException err = getResultError(exception);
                if (err != null) {
                    callback.onError(err);
                    return;
                }

                if (result == null) {
                    Logger.w(TAG, "exception/result : null");

                    err = GamebaseError.newErrorWithAppendMessage(
                            DOMAIN,
                            GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                            "The 'result(JSONObject)' is null!"
                    );

                    callback.onError(err);
                    return;
                }

                Logger.i(TAG, "result : " + result.toString());

                final PurchasableRetryTransactionResult transactionResult;
                try {
                    // The parse failure message names PurchasableRetryTransactionResult so the
                    // cause can be told apart from the receipt parsing failures.
                    transactionResult = (PurchasableRetryTransactionResult) ValueObject.fromJson(result.toString(), new TypeToken<PurchasableRetryTransactionResult>() {
                    }.getType());
                } catch (Exception e) {
                    err = GamebaseError.newErrorWithAppendMessage(
                            DOMAIN,
                            GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                            "Can't parse the JSON data to the PurchasableRetryTransactionResult instance!"
                    );

                    callback.onError(err);
                    return;
                }

                callback.onSuccess(transactionResult);
            }
        });
    }

    /**
     * 마켓에서 판매중인 아이템의 정보를 가져와 콜백으로 전달한다. <br>
     */
    @Override
    public void requestItemListPurchasable(@NonNull final Activity activity, @NonNull final PurchaseCallback<List<PurchasableItem>> callback) {
        // Lists the items the market offers for sale, through the same SDK query used by
        // requestItemListAtMarketConsole.
        Logger.d(TAG, "requestItemListPurchasable()");

        // 원스토어 v16 이하 스토어 코드는 지원하지 않는다.
        if (isStoreCodeIsOneStoreV16()) {
            callback.onError(GamebaseError.newErrorWithAppendMessage(
                    DOMAIN,
                    GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                    "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"
            ));
            return;
        }

        // Only this query is wrapped in try/catch. If queryItems throws synchronously, the error
        // is handed to the callback.
        try {
            // This is the same queryItems call that requestItemListAtMarketConsole makes, and the
            // callback bodies match apart from the log text. The try and catch here is the only
            // difference between the two methods.
            InAppPurchases.InAppPurchase.queryItems(activity, new InAppPurchase.ItemListCallback() {
                @Override
                public void onCallback(final JSONArray result, final InAppPurchaseException exception) {
                    Logger.d(TAG, "requestItemListPurchasable.onCallback()");

                    GamebaseException err = getResultError(exception);
                    if (err != null) {
                        callback.onError(err);
                        return;
                    }

                    if (result == null) {
                        Logger.w(TAG, "exception/result : null");

                        err = GamebaseError.newErrorWithAppendMessage(
                                DOMAIN,
                                GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                                "The 'result(JSONArray)' is null!"
                        );

                        callback.onError(err);
                        return;
                    }

                    Logger.i(TAG, "result : " + result.toString());

                    final List<PurchasableItem> resultList;
                    try {
                        resultList = (List<PurchasableItem>) ValueObject.fromJson(result.toString(), new TypeToken<List<PurchasableItem>>() {
                        }.getType());
                    } catch (Exception e) {
                        err = GamebaseError.newErrorWithAppendMessage(
                                DOMAIN,
                                GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                                "Can't parse the JSON data to the list of the 'PurchasableItem' instance!"
                        );

                        callback.onError(err);
                        return;
                    }

                    callback.onSuccess(resultList);
                }
            });
        } catch (Exception e) {
            // The stack trace is printed, and the exception itself is passed as the cause of
            // PURCHASE_EXTERNAL_LIBRARY_ERROR, without any appended message.
            e.printStackTrace();
            callback.onError(GamebaseError.newError(DOMAIN, GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR, e));
        }
    }

    /**
     * IAP 콘솔에 등록된 상품 리스트를 조회한다.
     *
     * @param activity 하나의 액티비티에서 호출 시킬 수 있도록 현재 화면의 액티비티
     * @param callback 비동기 호출의 결과를 전달하는 콜백
     */
    @Override
    public void requestItemListAtIAPConsole(@NonNull final Activity activity, @NonNull final PurchaseCallback<List<PurchasableItem>> callback) {
        // Lists the products registered in the IAP console, as opposed to the market's own
        // listing.
        Logger.d(TAG, "requestItemListAtIAPConsole()");

        // 원스토어 v16 이하 스토어 코드는 지원하지 않는다.
        if (isStoreCodeIsOneStoreV16()) {
            callback.onError(GamebaseError.newErrorWithAppendMessage(
                    DOMAIN,
                    GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                    "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"
            ));
            return;
        }

        // Uses queryTCConsoleItems, which returns items in the same JSONArray form, so the same
        // PurchasableItem parsing applies.
        InAppPurchases.InAppPurchase.queryTCConsoleItems(activity, new InAppPurchase.ItemListCallback() {
            @Override
            public void onCallback(final JSONArray result, final InAppPurchaseException exception) {
                Logger.d(TAG, "requestItemListAtIAPConsole.onCallback()");

                GamebaseException err = getResultError(exception);
                if (err != null) {
                    callback.onError(err);
                    return;
                }

                if (result == null) {
                    Logger.w(TAG, "exception/result : null");

                    err = GamebaseError.newErrorWithAppendMessage(
                            DOMAIN,
                            GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                            "The 'result(JSONArray)' is null!"
                    );

                    callback.onError(err);
                    return;
                }

                Logger.i(TAG, "result : " + result.toString());

                final List<PurchasableItem> resultList;
                try {
                    resultList = (List<PurchasableItem>) ValueObject.fromJson(result.toString(), new TypeToken<List<PurchasableItem>>() {
                    }.getType());
                } catch (Exception e) {
                    err = GamebaseError.newErrorWithAppendMessage(
                            DOMAIN,
                            GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                            "Can't parse the JSON data to the list of the 'PurchasableItem' instance!"
                    );

                    callback.onError(err);
                    return;
                }

                callback.onSuccess(resultList);
            }
        });
    }

    /**
     * 마켓에 등록된 상품 리스트를 조회한다.
     *
     * @param activity 하나의 액티비티에서 호출 시킬 수 있도록 현재 화면의 액티비티
     * @param callback 비동기 호출의 결과를 전달하는 콜백
     */
    @Override
    public void requestItemListAtMarketConsole(@NonNull final Activity activity, @NonNull final PurchaseCallback<List<PurchasableItem>> callback) {
        // Lists the products registered in the market's console.
        Logger.d(TAG, "requestItemListAtMarketConsole()");

        // 원스토어 v16 이하 스토어 코드는 지원하지 않는다.
        if (isStoreCodeIsOneStoreV16()) {
            callback.onError(GamebaseError.newErrorWithAppendMessage(
                    DOMAIN,
                    GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                    "Gamebase does not support OneStore v16 and before. Please use the OneStore v17 module.(use the \"iap-onestore-xxx.aar\")"
            ));
            return;
        }

        // Not wrapped in try and catch, so a synchronous exception from queryItems propagates to
        // the caller instead of reaching the callback.
        InAppPurchases.InAppPurchase.queryItems(activity, new InAppPurchase.ItemListCallback() {
            @Override
            public void onCallback(final JSONArray result, final InAppPurchaseException exception) {
                Logger.d(TAG, "requestItemListAtMarketConsole.onCallback()");

                GamebaseException err = getResultError(exception);
                if (err != null) {
                    callback.onError(err);
                    return;
                }

                if (result == null) {
                    Logger.w(TAG, "exception/result : null");

                    err = GamebaseError.newErrorWithAppendMessage(
                            DOMAIN,
                            GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                            "The 'result(JSONArray)' is null!"
                    );

                    callback.onError(err);
                    return;
                }

                Logger.i(TAG, "result : " + result.toString());

                final List<PurchasableItem> resultList;
                try {
                    resultList = (List<PurchasableItem>) ValueObject.fromJson(result.toString(), new TypeToken<List<PurchasableItem>>() {
                    }.getType());
                } catch (Exception e) {
                    err = GamebaseError.newErrorWithAppendMessage(
                            DOMAIN,
                            GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR,
                            "Can't parse the JSON data to the list of the 'PurchasableItem' instance!"
                    );

                    callback.onError(err);
                    return;
                }

                callback.onSuccess(resultList);
            }
        });
    }

    /**
     * 스토어 코드가 원스토어 v16 이하("TS")인지 체크
     */
    private boolean isStoreCodeIsOneStoreV16() {
        // The check is null-safe and ignores case, so "TS", "ts" and "Ts" all return true, while
        // null, an empty string or "GG" return false. Every request method except init and
        // initializePurchase calls it first.
        return (mStoreCode != null && mStoreCode.equalsIgnoreCase("TS"));
    }

    /**
     * Two-method callback: onError carries a GamebaseException, and onSuccess has no payload.
     */
    public interface PermissionCheckCallback {
        void onError(GamebaseException exception);

        void onSuccess();
    }
}
