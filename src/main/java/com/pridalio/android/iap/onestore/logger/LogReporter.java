/*
 * Formats in-app purchase log entries and hands them to IapLogger, as a static-only helper whose
 * constructor is private. initialize passes a Context on to IapLogger and is meant to run before
 * any logging. Info events go out under the IAP category with a copy of the caller's parameters.
 * Every error path ends in logError, which merges app details from StoreConfig, the error code and
 * message, and extra parameters into one map. Each of the three error families picks one of the
 * category constants and has a short form plus a form that also attaches whatever purchase context
 * is non-null.
 */
package com.pridalio.android.iap.onestore.logger;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.StoreConfig;
import com.pridalio.android.iap.api.ResultStatus;
import com.pridalio.android.iap.logger.IapLogger;
import com.pridalio.android.iap.onestore.billing.model.ErrorDetail;
import com.pridalio.android.iap.onestore.billing.model.OneStorePurchase;

import java.util.HashMap;
import java.util.Map;

public class LogReporter {
    private LogReporter() {
    }

    /**
     * 로그 리포터를 초기화 한다.
     *
     * @param context 호출한 context 지정
     */
    public static void initialize(@NonNull Context context) {
        IapLogger.initialize(context);
    }

    /**
     * 로그 리포터에 전송할 커스텀 정보 로그 카테고리 지정
     */
    private static final String CATEGORY_IAP = "IAP";
    /**
     * 로그 리포터에 전송할 원스토어 관련 에러 로그 카테고리 지정
     */
    private static final String CATEGORY_ONESTORE = "ONESTORE";
    /**
     * 로그 리포터에 전송할 서버 관련 에러 로그 카테고리 지정
     */
    private static final String CATEGORY_MOBILL = "MOBILL";

    /**
     * 로그 리포터에 정보 로그를 전송한다.
     *
     * @param event  정보 코드
     * @param action 동작 명
     * @param params 로그로 전송할 파라미터 Map
     */
    public static void logEvent(@NonNull String event, @NonNull String action, @Nullable Map<String, Object> params) {
        // Copies params into a fresh map, so a null params logs an empty map and the caller's own
        // map is never handed to IapLogger.
        Map<String, Object> map = new HashMap<String, Object>();
        if (params != null) {
            map.putAll(params);
        }

        IapLogger.info(CATEGORY_IAP, event, action, map);
    }

    /**
     * 로그 리포터에 에러 로그를 전송한다.
     *
     * @param category 에러 카테고리
     * @param action   동작 명
     * @param code     에러 code
     * @param message  에러 메시지
     * @param config   상점 설정
     * @param params   로그로 전송할 파라미터 Map
     */
    public static void logError(
            @NonNull String category,
            @NonNull String action,
            int code,
            @NonNull String message,
            @NonNull StoreConfig config,
            @Nullable Map<String, Object> params) {
        // Entries are put in a fixed order and a later put overwrites an earlier one, so params
        // can replace app info, errorCode or errorMessage; for example, a params entry
        // serviceZone=B replaces the serviceZone taken from config.
        Map<String, Object> map = new HashMap<String, Object>(appInfoParams(config));
        map.put("errorCode", code);
        map.put("errorMessage", message);
        if (params != null) {
            map.putAll(params);
        }

        // message goes out twice, as the message argument and inside the map under errorMessage.
        IapLogger.error(category, action, message, map);
    }

    /**
     * 원스토어 SDK 에러를 로그 리포터에 전송한다.
     */
    public static void logOneStoreError(
            @NonNull String action,
            int code,
            @NonNull String msg,
            @NonNull ErrorDetail detail,
            @NonNull StoreConfig config) {
        // Short form: only detailCode and detailMessage from the ErrorDetail are added, with no
        // purchase context.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("detailCode", detail.getCode());
        params.put("detailMessage", detail.getMessage());

        logError(CATEGORY_ONESTORE, action, code, msg, config, params);
    }

    /**
     * 원스토어 서버 결과를 로그 리포터에 전송한다.
     */
    public static void logMobillError(
            @NonNull String action,
            int code,
            @NonNull String msg,
            @NonNull ResultStatus status,
            @NonNull StoreConfig config) {
        // Same as the short ErrorDetail form, but the detail entries come from the server
        // ResultStatus and the category differs.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("detailCode", status.getCode());
        params.put("detailMessage", status.getMessage());

        logError(CATEGORY_MOBILL, action, code, msg, config, params);
    }

    /**
     * SDK 에러를 로그 리포터에 전송한다.
     */
    public static void logIapError(
            @NonNull String action,
            int code,
            @NonNull String msg,
            @NonNull StoreConfig config) {
        // Passes null params, so only app info, errorCode and errorMessage are logged.
        logError(CATEGORY_IAP, action, code, msg, config, null);
    }

    /**
     * 원스토어 SDK 에러를 로그 리포터에 전송한다.
     */
    public static void logOneStoreError(
            @NonNull String action,
            int code,
            @NonNull String msg,
            @NonNull ErrorDetail detail,
            @NonNull StoreConfig config,
            @Nullable String userId,
            @Nullable String productId,
            @Nullable String productSeq,
            @Nullable String price,
            @Nullable String paymentSeq,
            @Nullable OneStorePurchase purchase,
            @Nullable String purchaseToken) {
        // Starts from the non-null purchase fields and then adds the detail entries;
        // purchaseParams never sets detailCode or detailMessage, so nothing is overwritten at this
        // step.
        Map<String, Object> params = new HashMap<String, Object>(purchaseParams(userId, productId,
                productSeq, price, paymentSeq, purchase, purchaseToken));
        params.put("detailCode", detail.getCode());
        params.put("detailMessage", detail.getMessage());

        logError(CATEGORY_ONESTORE, action, code, msg, config, params);
    }

    /**
     * 원스토어 서버 결과를 로그 리포터에 전송한다.
     */
    public static void logMobillError(
            @NonNull String action,
            int code,
            @NonNull String msg,
            @NonNull ResultStatus status,
            @NonNull StoreConfig config,
            @Nullable String userId,
            @Nullable String productId,
            @Nullable String productSeq,
            @Nullable String price,
            @Nullable String paymentSeq,
            @Nullable OneStorePurchase purchase,
            @Nullable String purchaseToken) {
        Map<String, Object> params = new HashMap<String, Object>(purchaseParams(userId, productId,
                productSeq, price, paymentSeq, purchase, purchaseToken));

        params.put("detailCode", status.getCode());
        params.put("detailMessage", status.getMessage());

        logError(CATEGORY_MOBILL, action, code, msg, config, params);
    }

    /**
     * SDK 에러를 로그 리포터에 전송한다.
     */
    public static void logIapError(
            @NonNull String action,
            int code,
            @NonNull String msg,
            @NonNull StoreConfig config,
            @Nullable String userId,
            @Nullable String productId,
            @Nullable String productSeq,
            @Nullable String price,
            @Nullable String paymentSeq,
            @Nullable OneStorePurchase purchase,
            @Nullable String purchaseToken) {
        // Unlike the other two long forms, no detail entries are added; only the purchase context
        // goes along.
        Map<String, Object> params = purchaseParams(userId, productId, productSeq, price,
                paymentSeq, purchase, purchaseToken);

        logError(CATEGORY_IAP, action, code, msg, config, new HashMap<String, Object>(params));
    }

    /**
     * StoreConfig fields that form the base of every error map before code, message and extra
     * parameters are merged in.
     */
    private static Map<String, Object> appInfoParams(@NonNull StoreConfig config) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appSeq", config.getAppSequence());
        params.put("appName", config.getUserKey());
        params.put("serviceZone", config.getServiceZone());
        params.put("storeCode", config.getStoreCode());
        return params;
    }

    /**
     * Each argument is added only when non-null, so absent context leaves no key rather than a
     * null value; for example, userId=u1 and price=1000 with all else null yields a map of exactly
     * those two keys. The purchase object is logged through its toString.
     */
    private static Map<String, Object> purchaseParams(
            @Nullable String userId,
            @Nullable String productId,
            @Nullable String productSeq,
            @Nullable String price,
            @Nullable String paymentSeq,
            @Nullable OneStorePurchase purchase,
            @Nullable String purchaseToken) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (userId != null) {
            params.put("userId", userId);
        }
        if (productId != null) {
            params.put("productId", productId);
        }
        if (productSeq != null) {
            params.put("productSeq", productSeq);
        }
        if (price != null) {
            params.put("price", price);
        }
        if (paymentSeq != null) {
            params.put("paymentSeq", paymentSeq);
        }
        if (purchaseToken != null) {
            params.put("purchaseToken", purchaseToken);
        }
        if (purchase != null) {
            params.put("purchaseData", purchase.toString());
        }

        return params;
    }
}
