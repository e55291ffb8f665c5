/*
 * Runs Google Play in-app billing for one payment on top of IabHelper: helper setup, an inventory
 * check before buying, the purchase flow, signature verification, consumption, receipt
 * verification, and recovery of purchases left unfinished. Each step finishes in an asynchronous
 * listener and either reports a failure through callback with an InAppResult error code or hands
 * the next step to statusCallback (needsLaunchPurchaseFlow, needsVerificationSignature,
 * needsConsumePurchase, needsVerificationReceipt, needsDeletePurchaseLog), which then calls back
 * into this class. The helper, the current payment and the callbacks are shared by all steps.
 * Prices travel between steps as micro-units inside the encoded developer payload and are turned
 * into floats only when written to the payment or a request.
 */
package com.milevo.mobill.api.google;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.core.AbstractInAppPurchase;
import com.milevo.mobill.api.core.AbstractInAppRequester;
import com.milevo.mobill.api.core.InAppCallback;
import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.milevo.mobill.api.core.InAppResult;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.api.google.model.Purchase;
import com.milevo.mobill.api.google.model.SkuDetails;
import com.milevo.mobill.api.google.service.IabHelper;
import com.milevo.mobill.api.google.service.IabHelper.OnConsumeMultiFinishedListener;
import com.milevo.mobill.api.google.service.IabHelper.OnIabSetupFinishedListener;
import com.milevo.mobill.api.google.service.IabHelper.QueryInventoryFinishedListener;
import com.milevo.mobill.api.google.service.IabResult;
import com.milevo.mobill.api.google.service.Inventory;
import com.milevo.mobill.api.google.util.IabException;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelper;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.Payment.PaymentStatus;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;
import com.milevo.mobill.util.JsonHelper;
import com.milevo.mobill.util.Logger;
import com.milevo.mobill.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store-specific steps of the purchase chain. The fields used but not declared here (activity,
 * payment, callback, statusCallback, apiCallback, requester, purchaseInInitialize) come from
 * AbstractInAppPurchase, so their values are whatever the base class set before a step runs.
 */
final class GoogleInAppPurchase extends AbstractInAppPurchase {

    private static final String TAG = "[GoogleInAppPurchase]";
    /**
     * Request code handed to launchPurchaseFlow; the same code comes back into onActivityResult,
     * which passes it on to the helper.
     */
    private static final int GOOGLE_INAPP_REQUEST = 109001;
    private static final int RESPONSE_RESULT_ALREADY_OWN_CODE = 7;
    /**
     * Divisor from Play micro-units to whole price units, e.g. 1990000 micros / 1000000 = 1.99.
     */
    private static final BigDecimal DIVIDE_PRICE_MICRO_VALUE = new BigDecimal(1000000);

    /**
     * Created in initializeInappHelper and set to null when setup fails or in onDestroy. Methods
     * such as queryInventory and launchPurchaseFlow call it without a null check, so they depend
     * on a successful setup first; inProgress treats a null helper as busy.
     */
    private IabHelper mIabHelper;

    public GoogleInAppPurchase(AbstractInAppRequester requester) {
        super(requester);
    }

    /**
     * Reuses a helper whose setup has finished, otherwise builds a new one and starts its
     * asynchronous setup. Both paths end in initialize() on success; setup failure reports
     * INAPP_INITIALIZED_ERROR to callback.
     */
    @Override
    public void initializeInappHelper() {
        if (this.mIabHelper != null && this.mIabHelper.isSetupDone()) {
            // The ready-helper path posts initialize() to the activity's UI thread rather than
            // running it inline.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initialize();
                }
            });
        } else {
            // A helper that exists but has not finished setup is replaced here, not reused.
            mIabHelper = new IabHelper(activity);

            // Helper debug output follows the library's own Logger switch.
            if(Logger.isEnable() == true){
                mIabHelper.enableDebugLogging(true);
            }

            requester.log(Log.INFO, payment, "mIabHelper setup start");
            try {
                // The listener runs once setup completes; only a successful result moves on to
                // initialize().
                mIabHelper.startSetup(new OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        requester.log(Log.INFO, payment, "mIabHelper setup result: " + result);
                        if (result.isSuccess()) {
                            requester.log(Log.INFO, payment, "mIabHelper setup done");
                            initialize();
                        } else {
                            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), result.toString());
                            requester.log(Log.ERROR, payment, aResult.toString());
                            callback.onCallback(aResult, null);
                            // Clearing the helper after a failed setup makes the next
                            // initializeInappHelper call build a fresh one, and makes inProgress
                            // report busy until then.
                            mIabHelper = null;
                        }
                    }
                });
            } catch (IllegalStateException e) {
                requester.log(Log.ERROR, payment, e);
                mIabHelper = null;
                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), e.getMessage());
                callback.onCallback(aResult, null);
            }
        }
    }

    /**
     * After setup, purchaseInInitialize picks the next move: continue the purchase chain through
     * statusCallback, or only report success to apiCallback. With no apiCallback in the second
     * case, the outcome is just logged and nobody is called.
     */
    private void initialize(){
        if(purchaseInInitialize == true){
            statusCallback.onInitializeInappHelper();
        }else{
            if(apiCallback != null){
                requester.log(Log.INFO, payment, "purchaseInInitialize is " + purchaseInInitialize + ", call apiCallback");
                apiCallback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), null);
            }else{
                requester.log(Log.ERROR, payment, "purchaseInInitialize is " + purchaseInInitialize + ", apiCallback is null");
            }
        }
    }

    /**
     * First step of a purchase: checks the Play inventory for an unconsumed copy of payment's item
     * and decides between resuming that purchase, rejecting it as owned by another account, or
     * asking to launch a new purchase flow.
     */
    @Override
    public void queryInventory() {
        Logger.v("query Inventory");

        // inProgress can block this thread for up to about two seconds while the helper is busy.
        if (this.inProgress()) {
            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getErrorCode(),
                    InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getMessage());
            requester.log(Log.ERROR, payment, aResult.toString());
            callback.onCallback(aResult, null);
        } else {
            requester.log(Log.INFO, payment, "queryInventory::queryInventoryAsync start");

            // Only the current item is queried. With the first argument true the item details are
            // requested too, which the later getSkuDetails and hasDetails lookups read.
            mIabHelper.queryInventoryAsync(true, Collections.singletonList(payment.getMarketItemId()), new QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    requester.log(Log.INFO, payment, "queryInventory::queryInventoryAsync.onQueryInventoryFinished");
                    // The empty item id is only detected here, after the query has already run.
                    if (ObjectUtils.isEmpty(payment.getMarketItemId())) {
                        InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "purchase: market item id is NULL.");
                        requester.log(Log.ERROR, payment, aResult.toString());
                        callback.onCallback(aResult, null);
                    } else {
                        // A null inventory is treated like a failed query.
                        if (result.isFailure() || inventory == null) {
                            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), result.toString());
                            requester.log(Log.ERROR, payment, aResult.toString());
                            callback.onCallback(aResult, null);
                        } else {
                            List<Purchase> purchases = inventory.getAllPurchases();
                            // Any unconsumed purchase of this item, whatever account made it.
                            Purchase purchase = getMatchedInventoryItem(purchases, payment.getMarketItemId());

                            if (ObjectUtils.isEmpty(purchase) == false) {

                                //Google Inventory 갱신 이전에 결제 요청시, Inventory 에 해당 Item 이 남아있을 때 유저ID를 확인한다.
                                Purchase purchaseOwned = getMatchedInventoryItemByMarketItemIdAndUserID(purchases, payment.getMarketItemId(), InAppConfigurationManager.getInstance().getUserSession().getUserId());

                                // The current user already owns an unconsumed copy, so the chain
                                // resumes at signature verification with that purchase's own
                                // payload instead of buying again.
                                if(ObjectUtils.isEmpty(purchaseOwned) == false){
                                    Payload developerPayload = getPayloadByEncodedValue(purchaseOwned.getDeveloperPayload());
                                    String currency = developerPayload.getCurrency();
                                    String priceString = developerPayload.getPrice();
                                    long priceMicro = developerPayload.getPriceMicros();

                                    // Payloads built without item details carry no currency or
                                    // price; the inventory details fill them in, and if those are
                                    // missing too the old values stay, e.g. priceMicro 0 gives
                                    // price 0.0.
                                    if (TextUtils.isEmpty(currency) || TextUtils.isEmpty(priceString) || priceMicro == 0) {
                                        SkuDetails skuDetails = inventory.getSkuDetails(purchaseOwned.getSku());
                                        if (skuDetails != null) {
                                            priceString = skuDetails.getPrice();
                                            priceMicro = skuDetails.getPriceMicros();
                                            currency = skuDetails.getCurrency();
                                        }
                                    }

                                    requester.log(Log.INFO, payment, String.format(Locale.KOREAN, "found existed purchaseOwned, sku: %s, price: %s, paymentSeq: %s, userID: %s", purchaseOwned.getSku(), priceString, developerPayload.getPaymentSeq(), developerPayload.getUserSession().getUserId()));
                                    payment.setCurrency(currency);
                                    // e.g. priceMicro 1200000000 becomes 1200.0.
                                    payment.setPrice(getPrice(priceMicro));
                                    // The varargs order is receipt JSON first, then signature,
                                    // matching what verifySignature reads.
                                    verifySignature(developerPayload, purchaseOwned.getOriginalJson(), purchaseOwned.getSignature());
                                }else{
                                    // The item is owned but not by the current user id; the error
                                    // message adds the other user id only when the payload holds
                                    // one.
                                    Payload developerPayload = getPayloadByEncodedValue(purchase.getDeveloperPayload());

                                    InAppResult aResult;
                                    if(ObjectUtils.isEmpty(developerPayload) == false && ObjectUtils.isEmpty(developerPayload.getUserSession()) == false && TextUtils.isEmpty(developerPayload.getUserSession().getUserId()) == false){
                                        aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getErrorCode(),
                                                InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getMessage() + "\nuser ID: " + developerPayload.getUserSession().getUserId());
                                    }else{
                                        aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getErrorCode(),
                                                InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getMessage());
                                    }

                                    requester.log(Log.ERROR, payment, aResult.toString());
                                    callback.onCallback(aResult, null);
                                }
                            } else {
                                requester.log(Log.INFO, payment, "Inventory is empty and then launch purchase flow.");

                                Payload payload;
                                // The inventory null check always passes here because the outer
                                // branch already rejected a null inventory.
                                if(inventory != null && inventory.hasDetails(payment.getMarketItemId())){
                                    final SkuDetails skuDetails = inventory.getSkuDetails(payment.getMarketItemId());
                                    payload = new Payload(payment.getPaymentSeq(), skuDetails.getPrice(), skuDetails.getPriceMicros(), skuDetails.getCurrency(), InAppConfigurationManager.getInstance().getUserSession());
                                }else{
                                    // Without item details the payload holds only the payment
                                    // sequence and session, which is why later steps fall back to
                                    // SkuDetails for price and currency.
                                    payload = new Payload(payment.getPaymentSeq(), InAppConfigurationManager.getInstance().getUserSession());
                                }

                                // The base class decides when launchPurchaseFlow runs with this
                                // payload.
                                statusCallback.needsLaunchPurchaseFlow(payload);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the first purchase whose SKU equals marketItemId, ignoring who bought it; null or
     * empty lists give null.
     */
    private Purchase getMatchedInventoryItem(List<Purchase> purchases, String marketItemId) {
        if (ObjectUtils.isEmpty(purchases) == false) {
            Logger.d("Inventory has purchases! list count = %d, purchases = %s", purchases.size(), purchases);

            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(marketItemId)) {
                    return purchase;
                }
            }
        }

        return null;
    }

    /**
     * Like getMatchedInventoryItem but also decodes each developer payload and requires its user
     * id to equal userId. Purchases whose payload, session or user id is empty are skipped; the
     * first full match wins, else null.
     */
    private Purchase getMatchedInventoryItemByMarketItemIdAndUserID(List<Purchase> purchases, String marketItemId, String userId) {
        if (ObjectUtils.isEmpty(purchases) == false) {
            Logger.d("Inventory has purchases! list count = %d, purchases = %s, userId: %s", purchases.size(), purchases, userId);

            for (Purchase purchase : purchases) {
                final Payload developerPayload = getPayloadByEncodedValue(purchase.getDeveloperPayload());

                if (ObjectUtils.isEmpty(developerPayload) == false &&
                        ObjectUtils.isEmpty(developerPayload.getUserSession()) == false &&
                        ObjectUtils.isEmpty(developerPayload.getUserSession().getUserId()) == false &&
                        purchase.getSku().equals(marketItemId) &&
                        developerPayload.getUserSession().getUserId().equals(userId)) {
                    Logger.d("found purchases! developerPayload.getUserSession().getUserId(): %s", developerPayload.getUserSession().getUserId());
                    return purchase;
                }
            }
        }

        return null;
    }

    /**
     * The payload is encoded into the developer payload string so it returns inside the Purchase
     * and can be decoded with getPayloadByEncodedValue. The result comes back through
     * onActivityResult into mIabPurchaseFinishedListener.
     */
    @Override
    public void launchPurchaseFlow(Payload payload) {
        requester.log(Log.INFO, payment, String.format("Google IAB LaunchPurchaseFlow, Developer Payload = %s", payload));
        mIabHelper.launchPurchaseFlow(activity, payment.getMarketItemId(), GOOGLE_INAPP_REQUEST, mIabPurchaseFinishedListener, getEncodedPayloadString(payload));
    }

    /**
     * Reads receipt JSON from param[0] and signature from param[1], the order needsConsumePurchase
     * is given in verifySignature, and rebuilds an "inapp" Purchase from them. A JSON parse error
     * is only logged.
     */
    @Override
    public void consumePurchase(final Payload payload, Object... param) {
        final String receipt = (String) param[0];
        final String signature = (String) param[1];

        Purchase mPurchase = null;
        try {
            mPurchase = new Purchase("inapp", receipt, signature);
        } catch (JSONException e) {
            Logger.e(e);
            requester.log(Log.ERROR, payment, e);
        }
        final Purchase purchase = mPurchase;

        requester.log(Log.INFO, payment, "mIabHelper consumeAsync start");

        // The consume call is posted to the UI thread; its outcome arrives in
        // mConsumeFinishedListener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        });
    }

    /**
     * Forwards activity results to the helper so the purchase flow started with
     * GOOGLE_INAPP_REQUEST can finish; whether the helper handled it only changes the log line.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.v("onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        if (mIabHelper == null) {
            Logger.d("mIabHelper is null");
        } else {
            if (mIabHelper.handleActivityResult(requestCode, resultCode, data) == false) {
                Logger.v("onActivityResult, handleActivityResult is false.");
            } else {
                Logger.v("onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * After dispose the helper is dropped, so listeners firing later take their null-helper error
     * branch and the next initializeInappHelper creates a new helper.
     */
    @Override
    public void onDestroy() {
        Logger.v("onDestroy.");

        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    @Override
    public void onResume() {
        Logger.d("onResume()");
    }

    @Override
    public void onRestart() {
    }

    /**
     * Sends receipt (param[0]) and signature (param[1]) to the server as a PURCHASE verification.
     * On success it marks the payment VERIFIED_SIGNATURE and asks statusCallback to consume; on
     * failure the server result goes to callback unchanged.
     */
    @Override
    public void verifySignature(final Payload payload, Object... param) {
        final String receipt = (String) param[0];
        final String signature = (String) param[1];

        requester.log(Log.INFO, payment, String.format("in verify Signature receipt: %s, payload: %s", receipt, payload));

        String currency = payment.getCurrency();
        float price = payment.getPrice();
        // Currency and price come from payment first; only when either is missing is the developer
        // payload inside the receipt JSON read.
        if(TextUtils.isEmpty(currency) || price <= 0){
            String developerPayloadStr = getDeveloperPayload(receipt);
            if(developerPayloadStr != null){
                Payload tempPayload = getPayloadByEncodedValue(developerPayloadStr);
                // Here a zero micro value is accepted and yields price 0.0, unlike the fallbacks
                // elsewhere that treat zero as missing.
                if(!TextUtils.isEmpty(tempPayload.getCurrency()) && tempPayload.getPriceMicros() >= 0){
                    currency = tempPayload.getCurrency();
                    price = getPrice(tempPayload.getPriceMicros());
                }
            }
        }

        // Keys of the PURCHASE verification request; userKey and userChannel come from the
        // payload's session, not the current one.
        JSONObject params = new JSONObject();

        try {
            params.put("verifyType", AbstractInAppRequester.VerifyType.PURCHASE);
            params.put("paymentSeq", payload.getPaymentSeq());
            params.put("userKey", payload.getUserSession().getUserId());
            params.put("userChannel", payload.getUserSession().getUserChannel());
            params.put("receipt", receipt);
            params.put("signature", signature);
            params.put("currency", currency);
            params.put("price", price);
        } catch (JSONException e) {
            requester.log(Log.ERROR, payment, e);
            // Serialisation errors are rethrown as InAppRuntimeException, so callback is not
            // called for them.
            throw new InAppRuntimeException(e.getMessage());
        }

        requester.log(Log.INFO, payment, "verification signature start");

        requester.requestVerification(params, new InAppCallback<JsonElement>() {
            @Override
            public void onCallback(INEResult result, JsonElement extra) {
                requester.log(Log.INFO, payment, "requestVerification::result: " + result);
                if (result.isSuccess() == false) {
                    requester.log(Log.ERROR, payment, "verification signature result: " + result + ", payload: " + payload);
                    callback.onCallback(result, extra);
                } else {
                    // The verified payload can belong to an older purchase resumed in
                    // queryInventory; the payment status changes only when the sequence numbers
                    // match.
                    if(payment.getPaymentSeq().equals(payload.getPaymentSeq()) == true){
                        payment.setStatus(PaymentStatus.VERIFIED_SIGNATURE);
                    }

                    requester.log(Log.INFO, payment, "verifySignature:: market consume start");
                    // Receipt and signature are passed on in the order consumePurchase reads them.
                    statusCallback.needsConsumePurchase(payload, receipt, signature);
                }
            }
        });
    }

    /**
     * Last server step after consumption: sends the receipt as a CONSUME verification. On success
     * it marks the payment VERIFIED_RECEIPT when the sequence matches, asks statusCallback to
     * delete the purchase log for that sequence, and returns the server data to callback.
     */
    @Override
    public void verifyReceipt(final Payload payload, Object... param) {
        String receipt = (String) param[0];

        JSONObject params = new JSONObject();

        try {
            params.put("verifyType", AbstractInAppRequester.VerifyType.CONSUME);
            params.put("paymentSeq", payload.getPaymentSeq());
            params.put("userKey", payload.getUserSession().getUserId());
            params.put("userChannel", payload.getUserSession().getUserChannel());
            params.put("receipt", receipt);
        } catch (JSONException e) {
            requester.log(Log.ERROR, payment, e);
            throw new InAppRuntimeException(e.getMessage());
        }

        requester.log(Log.INFO, payment, "verification receipt start");

        requester.requestVerification(params, new InAppCallback<JsonElement>() {
            @Override
            public void onCallback(INEResult result, JsonElement extra) {
                requester.log(Log.INFO, payment, "verification receipt result: " + result + ", payload: " + payload);

                if (result.isSuccess() == false) {
                    callback.onCallback(result, extra);
                } else {
                    // If extra is not a JSON object, data stays null and callback still gets
                    // success with null.
                    JSONObject data = null;
                    try {
                        data = new JSONObject(extra.toString());
                    } catch (JSONException e) {
                        Logger.e(e);
                        requester.log(Log.ERROR, payment, e);
                    }

                    if(payment.getPaymentSeq().equals(payload.getPaymentSeq()) == true){
                        payment.setStatus(PaymentStatus.VERIFIED_RECEIPT);
                    }

                    // The log entry is removed for the payload's sequence even when it differs
                    // from the current payment.
                    statusCallback.needsDeletePurchaseLog(payload.getPaymentSeq());

                    requester.log(Log.INFO, payment, "verification receipt done, payload.getPaymentSeq(): " + payload.getPaymentSeq());
                    callback.onCallback(result, data);
                }
            }
        });
    }

    /**
     * Looks up store prices for the given items. Uses the callback argument, not the field, for
     * both error and success. The result array holds one object per input item that has details,
     * with itemSeq, itemName, marketItemId, price, currency and localizedPrice.
     */
    @Override
    public void queryItemDetails(final Activity activity, final JSONArray items, final INECallback callback) {
        final ArrayList<String> list = new ArrayList<String>();
        // A missing marketItemId adds an empty string to the query list.
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.optJSONObject(i);
            String marketItemId = json.optString("marketItemId");
            list.add(marketItemId);
        }

        if (this.inProgress()) {
            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getErrorCode(),
                    InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getMessage());
            requester.log(Log.ERROR, payment, aResult.toString());
            callback.onCallback(aResult, null);
        } else {
            requester.log(Log.INFO, payment, "queryInventoryAsync start");

            mIabHelper.queryInventoryAsync(true, list, new QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    requester.log(Log.INFO, payment, "queryItemDetails.onQueryInventoryFinished");

                    // Here the failure message comes from result.getMessage(), not the full result
                    // text.
                    if (result.isSuccess() == false) {
                        InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), result.getMessage());
                        requester.log(Log.ERROR, payment, aResult.toString());
                        callback.onCallback(aResult, null);
                    } else {
                        JSONArray itemDetails = new JSONArray();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject detailData = items.optJSONObject(i);
                            // optLong gives 0 when itemSeq is missing.
                            Long itemSeq = detailData.optLong("itemSeq");
                            String itemName = detailData.optString("itemName");
                            String marketItemId = detailData.optString("marketItemId");

                            // Items with no details are left out, so the output can be shorter
                            // than items.
                            SkuDetails skuDetails = inventory.getSkuDetails(marketItemId);
                            if (skuDetails != null) {
                                long priceMicro = skuDetails.getPriceMicros();
                                String currency = skuDetails.getCurrency();
                                String localizedPrice = skuDetails.getPrice();

                                JSONObject item = new JSONObject();
                                try {
                                    item.put("itemSeq", itemSeq);
                                    item.put("itemName", itemName);
                                    item.put("marketItemId", marketItemId);
                                    // e.g. 4990000 micros becomes 4.99.
                                    item.put("price", getPrice(priceMicro));
                                    item.put("currency", currency);
                                    item.put("localizedPrice", localizedPrice);
                                } catch (JSONException e) {
                                    requester.log(Log.ERROR, payment, e);
                                    throw new InAppRuntimeException(e.getMessage());
                                }
                                itemDetails.put(item);
                            }
                        }
                        requester.log(Log.INFO, payment, "queryInventoryAsync done.");
                        callback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), itemDetails);
                    }
                }
            });
        }
    }


    /**
     * Recovers unfinished purchases for the current user. It gathers unconsumed Play purchases
     * plus logged PURCHASED and CONSUMED entries, sends them in one requestMultipleVerification
     * call, deletes logs of successful entries, consumes those the server marks as needing
     * consumption, and returns success and fail lists built by
     * setResultForProcessesIncompletePurchases.
     */
    @Override
    public void processesIncompletePurchases(final Activity activity, final INECallback callback, JsonElement extra) {
        final List<String> marketItemIdList = new ArrayList<String>();
        try {
            JSONObject data = new JSONObject(extra.toString());
            JSONArray itemList = data.getJSONArray("itemList");
            for (int i = 0; i < itemList.length(); i++) {
                JSONObject itemObj = itemList.optJSONObject(i);
                String marketItemId = itemObj.optString("marketItemId");
                marketItemIdList.add(marketItemId);
            }
        } catch (JSONException e) {
            requester.log(Log.ERROR, payment, e);
        }

        if (this.inProgress()) {
            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getErrorCode(), InAppExceptionType.INAPP_IN_PROGRESS_ERROR.getMessage());
            requester.log(Log.ERROR, payment, aResult.toString());
            callback.onCallback(aResult, null);
        } else {
            requester.log(Log.INFO, payment, "processesIncompletePurchases::queryInventoryAsync start");

            mIabHelper.queryInventoryAsync(true, marketItemIdList, new QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
                    requester.log(Log.INFO, payment, "processesIncompletePurchases::queryInventoryAsync.onQueryInventoryFinished");

                    // A failed query or null inventory is reported as INAPP_INITIALIZED_ERROR.
                    if (result.isSuccess() && inventory != null) {
                        try {
                            final JSONArray unConsumeList = getUnConsumePurchases(inventory);
                            final JSONArray consumeList = getConsumePurchasesNeededVerifyReceipt(inventory);
                            // Unconsumed purchases come first, then CONSUMED log entries.
                            final JSONArray targets = JsonHelper.concat(unConsumeList, consumeList);

                            // With nothing to verify, empty success and fail lists are returned
                            // without contacting the server.
                            if(targets.length() == 0){
                                JSONObject toReturnResult = new JSONObject();
                                setResultForProcessesIncompletePurchases(toReturnResult, new ArrayList<JSONObject>(), new ArrayList<JSONObject>());
                                requester.log(Log.DEBUG, payment, "targets.length() is 0");
                                callback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), toReturnResult);
                                return;
                            }

                            requester.log(Log.INFO, payment, "processesIncompletePurchases::queryInventoryAsync::requestMultipleVerification start");
                            requester.requestMultipleVerification(targets, new InAppCallback<JsonElement>() {
                                @Override
                                public void onCallback(INEResult result, JsonElement extra) {
                                    if (result.isSuccess() == false) {
                                        requester.log(Log.ERROR, payment, "requestMultipleVerification result: " + result);
                                        callback.onCallback(result, extra);
                                    } else {
                                        try {
                                            // The response is read as a JSON array holding one
                                            // entry per verified target.
                                            JSONArray responseList = new JSONArray(extra.toString());
                                            final JSONObject classifiedObject = classifyList(responseList, unConsumeList, inventory);
                                            final List<JSONObject> successList = (List<JSONObject>) classifiedObject.get("successList");
                                            final List<JSONObject> failList = (List<JSONObject>) classifiedObject.get("failList");
                                            final List<Purchase> needsConsumeList = (List<Purchase>) classifiedObject.get("needsConsumeList");
                                            final JSONObject toReturnResult = new JSONObject();

                                            // Logs for every successful entry are deleted here,
                                            // before the consumption below runs.
                                            deletePurchaseLog(successList);

                                            if (needsConsumeList.isEmpty() == true) {
                                                setResultForProcessesIncompletePurchases(toReturnResult, successList, failList);
                                                requester.log(Log.DEBUG, payment, "needsConsumeList.isEmpty(): " + needsConsumeList.isEmpty());
                                                callback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), toReturnResult);
                                                return;
                                            }

                                            // Consumption is posted to the UI thread; the final
                                            // callback for this path comes from its listener.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    requester.log(Log.INFO, payment, "processesIncompletePurchases::consumeAsync start");
                                                    mIabHelper.consumeAsync(needsConsumeList, new OnConsumeMultiFinishedListener() {
                                                        @Override
                                                        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                                                            // purchases and results are read as parallel lists,
                                                            // index i pairing each purchase with its consume
                                                            // result.
                                                            for (int i = 0; i < purchases.size(); i++) {
                                                                Payload payload = getPayloadByEncodedValue(purchases.get(i).getDeveloperPayload());
                                                                IabResult result = results.get(i);
                                                                requester.log(Log.INFO, payment, "processesIncompletePurchases::consumeAsync::result : " + result.toString());

                                                                try {
                                                                    if (result.isFailure()) {
                                                                        // The item is found by the payment sequence decoded
                                                                        // from the consumed purchase; when none matches, the
                                                                        // lists stay as they are.
                                                                        JSONObject noConsumedItem = pickOutByPaymentSeq(successList, payload.getPaymentSeq());
                                                                        if (noConsumedItem != null) {
                                                                            // A not-owned failure leaves the item in
                                                                            // successList; any other consume failure moves it to
                                                                            // failList.
                                                                            if (!result.isNotOwnedItem()) {
                                                                                successList.remove(noConsumedItem);
                                                                                failList.add(noConsumedItem);
                                                                            }
                                                                        }
                                                                    }
                                                                } catch (JSONException e) {
                                                                    requester.log(Log.ERROR, payment, e);
                                                                    throw new InAppRuntimeException(e.getMessage());
                                                                }
                                                            }
                                                            setResultForProcessesIncompletePurchases(toReturnResult, successList, failList);
                                                            requester.log(Log.INFO, payment, "processesIncompletePurchases::consumeAsync done.");
                                                            callback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), toReturnResult);
                                                        }
                                                    });
                                                }
                                            });
                                        } catch (JSONException e) {
                                            requester.log(Log.ERROR, payment, e);
                                            throw new InAppRuntimeException(e.getMessage());
                                        }
                                        // Logged right after the consume is scheduled, before it
                                        // has finished.
                                        requester.log(Log.INFO, payment, "processesIncompletePurchases::queryInventoryAsync::requestMultipleVerification done.");
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            requester.log(Log.ERROR, payment, e);
                            throw new InAppRuntimeException(e.getMessage());
                        }
                        requester.log(Log.INFO, payment, "processesIncompletePurchases::queryInventoryAsync done");
                    } else {
                        InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), InAppExceptionType.INAPP_INITIALIZED_ERROR.getMessage());
                        requester.log(Log.ERROR, payment, aResult.toString());
                        callback.onCallback(aResult, null);
                    }
                }
            });
        }
    }

    /**
     * Builds PURCHASED verification entries from Play purchases whose payload session has the
     * current user's channel and id, then adds logged PURCHASED entries whose sequence was not
     * already taken from Play. e.g. Play holds sequence A and the log holds A and B: the list gets
     * Play's A and the log's B.
     */
    private JSONArray getUnConsumePurchases(final Inventory inventory) throws JSONException {
        JSONArray verifyInfoList = new JSONArray();

        UserSession userSession = InAppConfigurationManager.getInstance().getUserSession();
        List<Purchase> unConsumeList = inventory.getAllPurchases();
        HashSet<String> mPaymentSeqSet = new HashSet<String>();

        for (Purchase purchase : unConsumeList) {
            JSONObject verifyInfo = new JSONObject();
            Payload payload = getPayloadByEncodedValue(purchase.getDeveloperPayload());

            // Purchases with no session in their payload, or made by another user or channel, are
            // skipped.
            if (payload.getUserSession() == null ||
                    userSession.getUserChannel() != payload.getUserSession().getUserChannel() ||
                    userSession.getUserId().equals(payload.getUserSession().getUserId()) == false) {
                continue;
            }

            String currency = payload.getCurrency();
            long priceMicros = payload.getPriceMicros();
            // Missing currency or zero micros fall back to the item details; without details the
            // price is written as 0.0.
            if (TextUtils.isEmpty(currency) || priceMicros == 0) {
                SkuDetails itemDetail = inventory.getSkuDetails(purchase.getSku());
                if (itemDetail != null) {
                    priceMicros = itemDetail.getPriceMicros();
                    currency = itemDetail.getCurrency();
                }
            }

            String paymentSeq = payload.getPaymentSeq();
            // Empty sequences are not recorded, so they cannot filter out log entries.
            if (TextUtils.isEmpty(paymentSeq) == false) {
                mPaymentSeqSet.add(paymentSeq);
            }

            verifyInfo.put("verifyType", AbstractInAppRequester.VerifyType.PURCHASE);
            verifyInfo.put("paymentSeq", paymentSeq);
            verifyInfo.put("userChannel", userSession.getUserChannel());
            verifyInfo.put("userKey", userSession.getUserId());
            verifyInfo.put("receipt", purchase.getOriginalJson());
            verifyInfo.put("signature", purchase.getSignature());
            verifyInfo.put("currency", currency);
            verifyInfo.put("price", getPrice(priceMicros));

            verifyInfoList.put(verifyInfo);
        }

        JSONArray verifyInfoDbList = getPurchaseLog(inventory, PurchaseStatus.PURCHASED);

        for (int i = 0; i < verifyInfoDbList.length(); i++) {
            JSONObject purchaseJson = (JSONObject) verifyInfoDbList.get(i);
            String paymentSeq = purchaseJson.optString("paymentSeq");

            // Log entries with an empty sequence are dropped entirely.
            if (TextUtils.isEmpty(paymentSeq) == false && mPaymentSeqSet.contains(paymentSeq) == false) {
                verifyInfoList.put(verifyInfoDbList.get(i));
            }
        }

        return verifyInfoList;
    }

    /**
     * Logged entries in CONSUMED state; getPurchaseLog gives them the CONSUME verification type.
     */
    private JSONArray getConsumePurchasesNeededVerifyReceipt(final Inventory inventory) throws JSONException {
        return getPurchaseLog(inventory, PurchaseStatus.CONSUMED);
    }

    /**
     * Turns the current user's purchase-log rows in the given state into verification entries.
     * Receipt and signature come from the log; currency and price are added only when the
     * inventory has details for the row's item, otherwise those keys are absent.
     */
    private JSONArray getPurchaseLog(final Inventory inventory, PurchaseStatus state) throws JSONException {
        JSONArray verifyInfoList = new JSONArray();
        final PurchaseLogDaoHelper daoHelper = PurchaseLogDaoHelperFactory.createInstance();
        UserSession userSession = InAppConfigurationManager.getInstance().getUserSession();
        final List<PurchaseLog> purchaseLogList = daoHelper.getListBy(state, userSession);

        for (final PurchaseLog purchase : purchaseLogList) {
            JSONObject verifyInfo = new JSONObject();
            SkuDetails itemDetails = inventory.getSkuDetails(purchase.getMarketItemId());

            verifyInfo.put("verifyType", state == PurchaseStatus.PURCHASED ? AbstractInAppRequester.VerifyType.PURCHASE : AbstractInAppRequester.VerifyType.CONSUME);
            verifyInfo.put("paymentSeq", purchase.getPaymentSeq());
            verifyInfo.put("userChannel", userSession.getUserChannel());
            verifyInfo.put("userKey", userSession.getUserId());
            verifyInfo.put("receipt", purchase.getReceipt());
            verifyInfo.put("signature", purchase.getSignature());

            if (itemDetails != null) {
                verifyInfo.put("currency", itemDetails.getCurrency());
                verifyInfo.put("price", getPrice(itemDetails.getPriceMicros()));
            }
            verifyInfoList.put(verifyInfo);
        }
        return verifyInfoList;
    }

    /**
     * Sorts server responses: code 0 goes to successList, anything else to failList, and
     * successful ones flagged consumeNecessity also get a Purchase rebuilt from the matching
     * unconsumed entry's receipt and signature. The three Java lists are returned inside a
     * JSONObject and read back by key with casts in the caller.
     */
    private JSONObject classifyList(JSONArray responseList, JSONArray unConsumeList, Inventory inventory) throws JSONException {
        List<Purchase> needsConsumeList = new ArrayList<Purchase>();
        List<JSONObject> successList = new ArrayList<JSONObject>();
        List<JSONObject> failList = new ArrayList<JSONObject>();

        for (int i = 0; i < responseList.length(); i++) {
            JSONObject responseObject = (JSONObject) responseList.get(i);

            // A response without code reads as 0 and so counts as success.
            int code = responseObject.optInt("code");
            boolean isNeedConsume = responseObject.optBoolean("consumeNecessity");
            // getString throws when paymentSeq is missing; the caller rethrows it as
            // InAppRuntimeException.
            String paymentSeq = responseObject.getString("paymentSeq");
            SkuDetails skuDetails = inventory.getSkuDetails(responseObject.optString("marketItemId"));
            JSONObject returnItem = new JSONObject();

            returnItem.put("paymentSeq", paymentSeq);
            returnItem.put("purchaseToken", responseObject.opt("purchaseToken"));
            returnItem.put("itemSeq", responseObject.opt("itemSeq"));
            returnItem.put("marketItemId", responseObject.opt("marketItemId"));
            // With no details for the item, currency and price are null, and org.json leaves a key
            // out when its value is null.
            returnItem.put("currency", (skuDetails == null) ? null : skuDetails.getCurrency());
            returnItem.put("price", (skuDetails == null) ? null : getPrice(skuDetails.getPriceMicros()));

            if (code == 0) {
                if (isNeedConsume) {
                    JSONObject purchaseInfo = pickOutByPaymentSeq(unConsumeList, paymentSeq);
                    Purchase purchase = new Purchase("inapp", purchaseInfo.getString("receipt"), purchaseInfo.getString("signature"));
                    needsConsumeList.add(purchase);
                }
                successList.add(returnItem);
            } else {
                failList.add(returnItem);
            }
        }

        JSONObject result = new JSONObject();
        result.put("successList", successList);
        result.put("failList", failList);
        result.put("needsConsumeList", needsConsumeList);

        return result;
    }

    /**
     * A null helper counts as busy. Otherwise polls the helper up to four times, 500 ms apart,
     * returning false as soon as it is idle; after about two seconds busy it returns true. It
     * blocks the calling thread while waiting, and an interrupt is only logged before polling goes
     * on.
     */
    private boolean inProgress() {
        if (this.mIabHelper != null) {
            boolean inProgress = false;
            for (int i = 0; i < 4; ++i) {
                if (!this.mIabHelper.isAsyncInProgress()) {
                    return false;
                }

                inProgress = true;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logger.e(e);
                }
            }
            return inProgress;
        }
        return true;
    }

    /**
     * Division by 10^6 always terminates, so the exact divide cannot throw; e.g. 1990000 gives
     * 1.99, then rounded to the nearest float.
     */
    private Float getPrice(long priceMicros) {
        BigDecimal price = new BigDecimal(priceMicros).divide(DIVIDE_PRICE_MICRO_VALUE);
        return price.floatValue();
    }

    /**
     * Linear search returning the first object whose paymentSeq equals the argument, or null; a
     * missing key reads as an empty string, so a null argument never matches.
     */
    private JSONObject pickOutByPaymentSeq(List<JSONObject> list, String paymentSeq) throws JSONException {
        for (int i = 0; i < list.size(); i++) {
            JSONObject object = list.get(i);
            String currentPaymentSeq = object.optString("paymentSeq");
            if (currentPaymentSeq.equals(paymentSeq)) {
                return object;
            }
        }
        return null;
    }

    /**
     * Receives the result of the purchase activity. Cancellations map to USER_CANCEL and other
     * failures to INAPP_PURCHASE_ERROR; a success decodes the payload, fills in price and
     * currency, marks the payment PURCHASED and asks statusCallback to verify the signature.
     */
    private IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            requester.log(Log.INFO, payment, "Purchase finished: " + result + ", purchase: " + purchase);

            // The helper was disposed while the purchase activity was open.
            if (mIabHelper == null) {
                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), result.toString());
                requester.log(Log.ERROR, payment, aResult.toString());
                callback.onCallback(aResult, null);
                return;
            }

            if (result.isFailure() || purchase == null) {
                int errorCode;
                switch (result.getResponse()) {
                    // cancelled by the user, reported by the helper or by the billing service
                    case -1005:
                    case 1:
                        errorCode = InAppExceptionType.USER_CANCEL.getErrorCode();
                        break;

                    default:
                        errorCode = InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode();
                }

                InAppResult aResult = new InAppResult(errorCode, result.toString());
                requester.log(Log.ERROR, payment, aResult.toString());
                callback.onCallback(aResult, null);
            } else {
                Payload developerPayload = getPayloadByEncodedValue(purchase.getDeveloperPayload());

                requester.log(Log.INFO, "Purchase is " + purchase.getSku() + ". Starting Google Iab Consumption.");
                requester.log(Log.INFO, String.format("Payload is %s", developerPayload));

                String currency = developerPayload.getCurrency();
                long priceMicro = developerPayload.getPriceMicros();
                // Payloads without currency or price are completed from a synchronous inventory
                // query for this SKU; if it throws, the chain stops with INAPP_PURCHASE_ERROR.
                if (TextUtils.isEmpty(currency) || priceMicro == 0) {
                    Inventory inventory;
                    try {
                        inventory = mIabHelper.queryInventory(true, Collections.singletonList(purchase.getSku()));
                    } catch (IabException e) {
                        InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), e.getMessage());
                        requester.log(Log.ERROR, payment, e);
                        callback.onCallback(aResult, null);
                        return;
                    }

                    if (inventory != null) {
                        SkuDetails skuDetails = inventory.getSkuDetails(purchase.getSku());
                        if (skuDetails != null) {
                            priceMicro = skuDetails.getPriceMicros();
                            currency = skuDetails.getCurrency();
                        }
                    }
                }

                // The payment is marked PURCHASED before the server has verified anything.
                payment.setStatus(PaymentStatus.PURCHASED);
                payment.setCurrency(currency);
                payment.setPrice(getPrice(priceMicro));

                requester.log(Log.INFO, payment, String.format(Locale.KOREAN, "onIabPurchaseFinished::sku: %s", payment.getMarketAppId()));
                requester.log(Log.INFO, payment, "onIabPurchaseFinished:: verify signature start");
                // Original JSON and signature are passed in the order verifySignature reads them.
                statusCallback.needsVerificationSignature(developerPayload, purchase.getOriginalJson(), purchase.getSignature());
            }
        }
    };

    /**
     * Receives the outcome of a single consume. A failed consume reports INAPP_CONSUME_ERROR; a
     * successful one (including one flagged not-owned, which is only logged) marks the payment
     * CONSUMED and asks statusCallback to verify the receipt with the purchase's own payload.
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            requester.log(Log.INFO, payment, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mIabHelper == null) {
                Logger.d("mIabHelper is null");
                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_CONSUME_ERROR.getErrorCode(), "mIabHelper is null::" + result.toString());
                requester.log(Log.ERROR, payment, aResult.toString());
                callback.onCallback(aResult, null);
                return;
            }

            if (result.isConsumeSuccess() == false) {
                requester.log(Log.ERROR, payment, "Consume flow has been failed: " + result);
                InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_CONSUME_ERROR.getErrorCode(), result.toString());
                callback.onCallback(aResult, null);
            } else {
                if(result.isNotOwnedItem() == true){
                    requester.log(Log.DEBUG, payment, "Item not owned: " + result);
                }

                payment.setStatus(PaymentStatus.CONSUMED);

                requester.log(Log.INFO, payment, "mConsumeFinishedListener:: verify receipt start");
                Payload payload = getPayloadByEncodedValue(purchase.getDeveloperPayload());
                statusCallback.needsVerificationReceipt(payload, purchase.getOriginalJson());
            }
        }
    };

    /**
     * Returns the developerPayload string from a receipt JSON, or null when the receipt is not
     * valid JSON or has no such key.
     */
    private String getDeveloperPayload(String receipt){
        String developerPayload = null;
        try {
            JSONObject receiptObj = new JSONObject(receipt);
            if(receiptObj.has("developerPayload")){
                developerPayload = receiptObj.getString("developerPayload");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return developerPayload;
    }
}
