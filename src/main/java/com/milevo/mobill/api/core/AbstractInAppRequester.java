/*
 * Sends the SDK's requests to the in-app billing API as JSON over HTTP. Each endpoint URI is the
 * configured API host plus an InAppApi path, and some paths are filled in with the current market
 * id or app id. The public request methods read the app id, user session and locale from the
 * InAppConfigurationManager singleton at call time and put them in a JSONObject. They hand that
 * object to an AbstractRequest.Builder, run it through a JSONRequestRunner, and let an
 * InAppResponseListener pass the outcome to the caller's InAppCallback. The log methods also print
 * locally and post the message to the log endpoint, ignoring the reply.
 */
package com.milevo.mobill.api.core;

import android.util.Log;

import com.google.gson.JsonElement;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.net.AbstractRequest;
import com.pridalio.android.iap.http.HttpMethod;
import com.milevo.mobill.net.JSONRequestRunner;
import com.milevo.mobill.net.RequestRunner;
import com.milevo.mobill.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractInAppRequester {
    //RESTful request json key
    public static final int DEFAULT_SUCCESS_CODE = 0;
    public static final int DEFAULT_FAILED_CODE = -1;
    public static final String RESPONSE_MESSAGE = "message";
    public static final String RESPONSE_RESULT_KEY = "result";
    public static final String RESPONSE_CODE_KEY = "code";
    public static final String USER_CHANNEL_KEY = "userChannel";
    public static final String USER_KEY = "userKey";
    public static final String APP_SEQ_KEY = "appSeq";
    public static final String ITEM_SEQ_KEY = "itemSeq";
    public static final String PRICE_KEY = "price";
    public static final String PAYMENT_SEQ_KEY = "paymentSeq";
    public static final String CURRENCY_KEY = "currency";
    public static final String BILLING_ID_KEY = "billingUserId";
    public static final String RECEIPT_KEY = "receipt";
    public static final String LOCATION_KEY = "location";
    public static final String SIGNATURE_KEY = "signature";
    public static final String MARKET_APP_KEY = "marketAppId";
    public static final String MARKET_ITEM_KEY = "marketItemId";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String VERIFY_TYPE_KEY = "verifyType";
    public static final String LOG_LEVEL = "logLevel";
    public static final String LOG_MESSAGE = "body";
    /**
     * Embedded as the second bracketed tag of every message body that log() sends, for example
     * "[AOS][1.5.0][userID: ...]".
     */
    private static final String LOG_VERSION = "1.5.0";

    public enum VerifyType {
        PURCHASE, //구매
        CONSUME //소비
    }

    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    public static final String HTTP_REQUEST = "HTTP Request :";
    public static final String HTTP_RESPONSE = "HTTP Response :";

    /**
     * Subclasses send the given payload for verification and report the outcome through aCallback;
     * getVerifyApiUri is available to them for the target address.
     */
    public abstract void requestVerification(JSONObject payload, final InAppCallback<JsonElement> aCallback);

    /**
     * The reserve, verify and multiple-verify paths are format templates that String.format fills
     * with the current market's id. InAppConfiguration.inAppMarket must therefore be set before
     * calling. Host and market are read on every call, so a server change takes effect on the next
     * request.
     */
    protected String getReserveApiUri() {
        return InAppConfiguration.getAPIHost() + String.format(InAppApi.RESERVE.getUri(), InAppConfiguration.inAppMarket.getMarketId());
    }

    protected String getVerifyApiUri() {
        return InAppConfiguration.getAPIHost() + String.format(InAppApi.VERIFY.getUri(), InAppConfiguration.inAppMarket.getMarketId());
    }

    protected String getMultipleVerifyApiUri() {
        return InAppConfiguration.getAPIHost() + String.format(InAppApi.MULTIPLE_VERIFY.getUri(), InAppConfiguration.inAppMarket.getMarketId());
    }

    /**
     * The query-purchases, consume and log paths are appended as they are, with no formatting.
     */
    protected String getQueryPurchasesApiUri() {
        return InAppConfiguration.getAPIHost() + InAppApi.QUERY_PURCHASES.getUri();
    }

    protected String getConsumeApiUri() {
        return InAppConfiguration.getAPIHost() + InAppApi.CONSUME.getUri();
    }

    /**
     * Unlike the market-based paths, the item path is formatted with the numeric app id.
     */
    protected String getQueryItemsApiUri() {
        return InAppConfiguration.getAPIHost() + String.format(InAppApi.QUERY_ITEMS.getUri(), InAppConfiguration.appId);
    }

    protected String getLogUri() {
        return InAppConfiguration.getAPIHost() + InAppApi.LOG.getUri();
    }

    /**
     * The whole array is sent under a single key of the payload object. A JSONException from put
     * reaches the caller as a checked exception here, whereas the other request methods wrap it in
     * InAppRuntimeException.
     */
    public void requestMultipleVerification(JSONArray purchases, final InAppCallback<JsonElement> aCallback) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("verfiyPaymentList", purchases);

        // Every POST request in this class is built the same way: a POST method, a JSON body, and
        // the payload set as params.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(getMultipleVerifyApiUri())
                .method(HttpMethod.POST)
                .enableJsonBody(true)
                .params(payload);
        RequestRunner<JSONObject> requestRunner = new JSONRequestRunner(builder);

        // Response handling is delegated to InAppResponseListener, which passes the result on to
        // aCallback.
        requestRunner.call(new InAppResponseListener(aCallback));
    }

    /**
     * The payload carries the item's id, currency and price with app, user and locale data; the
     * user id is sent twice, under both the user key and the billing id key. The user session must
     * already exist, because its channel and id are read directly.
     */
    public final void requestReservation(INEItem aItem, final InAppCallback<JsonElement> aCallback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(APP_SEQ_KEY, InAppConfigurationManager.getInstance().getAppId());
            payload.put(ITEM_SEQ_KEY, aItem.getItemId());
            payload.put(CURRENCY_KEY, aItem.getCurrency());
            payload.put(PRICE_KEY, aItem.getPrice());
            payload.put(USER_CHANNEL_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserChannel());
            payload.put(USER_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserId());
            payload.put(BILLING_ID_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserId());
            payload.put(LOCATION_KEY, InAppConfigurationManager.getInstance().getLocale());
        } catch (JSONException e) {
            throw new InAppRuntimeException(e);
        }

        AbstractRequest.Builder builder = new AbstractRequest.Builder(getReserveApiUri())
                .method(HttpMethod.POST)
                .enableJsonBody(true)
                .params(payload);
        RequestRunner<JSONObject> requestRunner = new JSONRequestRunner(builder);

        requestRunner.call(new InAppResponseListener(aCallback));
    }

    /**
     * Only the app id and the user's channel and id identify which purchases to return; no item
     * data is sent.
     */
    public final void queryIncompletedPurchases(final InAppCallback<JsonElement> aCallback) {
        JSONObject payload = null;

        try {
            payload = new JSONObject();
            payload.put(APP_SEQ_KEY, InAppConfigurationManager.getInstance().getAppId());
            payload.put(USER_CHANNEL_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserChannel());
            payload.put(USER_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserId());
        } catch (JSONException e) {
            throw new InAppRuntimeException(e);
        }

        AbstractRequest.Builder builder = new AbstractRequest.Builder(getQueryPurchasesApiUri())
                .method(HttpMethod.POST)
                .enableJsonBody(true)
                .params(payload);
        RequestRunner<JSONObject> requestRunner = new JSONRequestRunner(builder);

        requestRunner.call(new InAppResponseListener(aCallback));
    }

    /**
     * A GET with no parameters. The app id is already part of the URI, so no payload is needed.
     */
    public final void queryItems(final InAppCallback<JsonElement> aCallback) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(getQueryItemsApiUri())
                .method(HttpMethod.GET)
                .enableJsonBody(true);
        RequestRunner<JSONObject> requestRunner = new JSONRequestRunner(builder);

        requestRunner.call(new InAppResponseListener(aCallback));
    }

    /**
     * Hits the same endpoint as queryItems; the only difference is the added isAllItem=true
     * parameter.
     */
    public final void queryTCConsoleItems(final InAppCallback<JsonElement> aCallback) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(getQueryItemsApiUri())
                .method(HttpMethod.GET)
                .enableJsonBody(true)
                .addParameter("isAllItem", true);
        RequestRunner<JSONObject> requestRunner = new JSONRequestRunner(builder);

        requestRunner.call(new InAppResponseListener(aCallback));
    }

    /**
     * The shorter overloads chain to the full form, passing null for the payment and the
     * throwable.
     */
    public final void log(int level, String... format) {
        log(level, null, format);
    }

    public final void log(int level, Payment payment, String... format) {
        log(level, payment, null, format);
    }

    public final void log(int level, Payment payment, Throwable throwable, String... format) {
        //default callback 생성
        final InAppCallback<JsonElement> callback = new InAppCallback<JsonElement>() {
            @Override
            public void onCallback(INEResult aNeResult, JsonElement aResultElement) {
            }
        };

        // Joins the varargs with ", "; for example ("start", "id=3") becomes "start, id=3". With
        // no arguments the text is empty.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < format.length; i++) {
            if (i != 0) {
                text.append(", ");
            }
            text.append(format[i]);
        }

        // The local print happens before the payload is built, so it still appears if building the
        // payload throws.
        Logger.printLog(level, text.toString(), throwable);

        JSONObject payload = null;

        try {
            payload = new JSONObject();
            // Maps android.util.Log integer levels to names; any value outside the six Log
            // constants is sent as "UNKNOWN".
            String levelText = "";
            if (level == Log.VERBOSE) {
                levelText = "VERBOSE";
            } else if (level == Log.INFO) {
                levelText = "INFO";
            } else if (level == Log.DEBUG) {
                levelText = "DEBUG";
            } else if (level == Log.ERROR) {
                levelText = "ERROR";
            } else if (level == Log.WARN) {
                levelText = "WARN";
            } else if (level == Log.ASSERT) {
                levelText = "ASSERT";
            } else {
                levelText = "UNKNOWN";
            }
            payload.put(LOG_LEVEL, levelText);

            StringBuilder msgBuilder = new StringBuilder();
            // The body is chosen by case. With a payment, the message, payment and configuration
            // are included at every level. Without a payment, ERROR adds the configuration and, if
            // a throwable is given, its stack trace. Any other level sends only the version, user
            // id and message, such as "[AOS][1.5.0][userID: u1][msg: start]".
            if (payment != null) {
                msgBuilder.append(String.format("[AOS][%s][userID: %s][msg: %s], [payment: %s], [configuration: %s]", LOG_VERSION, InAppConfigurationManager.getInstance().getUserSession().getUserId(), text.toString(), payment.toString(), printConfiguration()));
            } else {
                if (level == Log.ERROR) {
                    msgBuilder.append(String.format("[AOS][%s][userID: %s][msg: %s], [configuration: %s]", LOG_VERSION, InAppConfigurationManager.getInstance().getUserSession().getUserId(), text.toString(), printConfiguration()));
                    if (throwable != null) {
                        msgBuilder.append(String.format(", [stacktrace: %s]", Log.getStackTraceString(throwable)));
                    }
                } else {
                    msgBuilder.append(String.format("[AOS][%s][userID: %s][msg: %s]", LOG_VERSION, InAppConfigurationManager.getInstance().getUserSession().getUserId(), text.toString()));
                }
            }
            payload.put(LOG_MESSAGE, msgBuilder.toString());
            // The user id is also sent as its own field, next to the copy embedded in the body
            // text.
            payload.put(USER_KEY, InAppConfigurationManager.getInstance().getUserSession().getUserId());
        } catch (JSONException e) {
            throw new InAppRuntimeException(e);
        }

        AbstractRequest.Builder builder = new AbstractRequest.Builder(getLogUri())
                .method(HttpMethod.POST)
                .enableJsonBody(true)
                .params(payload);
        RequestRunner<JSONObject> requestRunner = new JSONRequestRunner(builder);

        requestRunner.call(new InAppResponseListener(callback));
    }

    /**
     * Builds a readable configuration summary for error and payment log bodies. A missing user
     * session is shown as "anonymous user". A server value outside the four handled cases adds no
     * server entry.
     */
    private static String printConfiguration() {
        StringBuilder configuration = new StringBuilder();

        configuration.append("getMarket(): ");
        configuration.append(InAppConfigurationManager.getInstance().getMarket());

        configuration.append(", getAppId(): ");
        configuration.append(InAppConfigurationManager.getInstance().getAppId());

        if (InAppConfigurationManager.getInstance().getUserSession() != null) {
            configuration.append(", getUserId(): ");
            configuration.append(InAppConfigurationManager.getInstance().getUserSession().getUserId());
        } else {
            configuration.append(", getUserId(): anonymous user");
        }

        switch (InAppConfigurationManager.getInstance().getServer()) {
            case REAL:
                configuration.append(", getServer(): InAppServer.REAL");
                break;
            case BETA:
                configuration.append(", getServer(): InAppServer.BETA");
                break;
            case ALPHA:
                configuration.append(", getServer(): InAppServer.ALPHA");
                break;
            case LOCAL:
                configuration.append(", getServer(): InAppServer.LOCAL");
                break;
        }

        return configuration.toString();
    }
}
