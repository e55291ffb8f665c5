/*
 * Runs the purchase steps of AbstractInAppPurchase without any market. queryInventory asks
 * statusCallback to launch a purchase for the current payment and user session. launchPurchaseFlow
 * shows a dialog whose OK button sets the payment to 0.99 USD and asks for signature verification.
 * verifySignature checks only the number of parameters before asking for consumption, and
 * consumePurchase answers at once by asking for receipt verification. verifyReceipt sends receipt,
 * payment and user data to the server through requester; on success it asks for the purchase log
 * to be deleted and passes the response to callback. Item details and incomplete purchases are
 * also answered here, at the fixed price.
 */
package com.milevo.mobill.api.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.R;
import com.milevo.mobill.api.core.AbstractInAppPurchase;
import com.milevo.mobill.api.core.AbstractInAppRequester;
import com.milevo.mobill.api.core.InAppCallback;
import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.milevo.mobill.api.core.InAppResult;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;
import com.milevo.mobill.util.JsonHelper;
import com.milevo.mobill.util.Logger;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocalInAppPurchase extends AbstractInAppPurchase {

    private static final String TAG = "[LocalInAppPurchase]";
    /**
     * This price goes into every item detail, verification entry and purchased payment, and is
     * shown as "$0.99" in localizedPrice.
     */
    private static final Float TEST_PRICE = 0.99f;
    private static final String TEST_CURRENCY = "USD";

    /**
     * The same fixed receipt is handed to both the purchase and the consume listener.
     */
    private static final String TEST_MARKET_MOCK_RECEIPT = "receipt";

    public LocalInAppPurchase(AbstractInAppRequester requester) {
        super(requester);
    }

    @Override
    public void initializeInappHelper() {
        Logger.d("LocalInAppPurchase.initializeInappHelper()");

        // There is no store to set up: a purchase goes on, any other call is answered at once.
        if (purchaseInInitialize) {
            statusCallback.onInitializeInappHelper();
        } else {
            // apiCallback gets SUCCESS_CODE from the base class and no data.
            apiCallback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), null);
        }
    }

    @Override
    public void queryInventory() {
        Logger.d("LocalInAppPurchase.queryInventory()");

        // payment must already be set by the base class, since its sequence and the current
        // session make up the payload passed on to launchPurchaseFlow.
        Payload payload = new Payload(payment.getPaymentSeq(), InAppConfigurationManager.getInstance().getUserSession());
        statusCallback.needsLaunchPurchaseFlow(payload);
    }

    @Override
    public void launchPurchaseFlow(Payload payload) {
        Logger.d("LocalInAppPurchase.launchPurchaseFlow()");
        // The payload travels encoded through the dialog and is decoded again in
        // purchaseFinishedListener.
        showPurchaseComponent(getEncodedPayloadString(payload), purchaseFinishedListener);
	}

    @Override
    public void consumePurchase(Payload payload, Object... param) {
        Logger.d("LocalInAppPurchase.consumePurchase()");

        // The consume listener runs synchronously on the caller's thread, unlike the purchase
        // dialog.
        consumeAsync(getEncodedPayloadString(payload), consumedFinishedListener);
    }

    /**
     * No activity is started here, so there is no result to handle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("LocalInAppPurchase.onActivityResult()");
    }

    @Override
    public void onDestroy() {
        Logger.d("LocalInAppPurchase.onDestroy()");
    }

    @Override
    public void onResume() {
        Logger.d("LocalInAppPurchase.onResume()");
    }

    @Override
    public void onRestart() {

    }

    /**
     * No signature is checked. Two params, receipt then payment string, are the only
     * condition. Any other count reports INAPP_PURCHASE_ERROR through callback.
     */
    @Override
    public void verifySignature(Payload payload, Object... param) {
        if (param.length != 2) {
            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(),
                    "Receipt or Payment Info is invalid.");
            callback.onCallback(aResult, null);
        } else {
            statusCallback.needsConsumePurchase(payload);
        }
    }

    /**
     * param[0] is the receipt and param[1] is the payment string that Gson parses into Payment;
     * any other count reports INAPP_PURCHASE_ERROR through callback.
     */
    @Override
    public void verifyReceipt(final Payload payload, Object... param) {
        if (param.length != 2) {
            InAppResult result = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(),
                    "Receipt or Payment Info is invalid.");
            callback.onCallback(result, null);
        } else {
            // Both casts throw ClassCastException if a param is not a String, since only the count
            // is checked above.
            final String receipt = (String) param[0];
            final String paymentInfo = (String) param[1];

            Gson gson = new Gson();
            // Currency and price come from this string, which purchaseFinishedListener set to USD
            // and 0.99.
            final Payment mPayment = gson.fromJson(paymentInfo, Payment.class);

            Logger.v("Consumption is SUCCESS! receipt = %s, Payload = %s, Payment = %s", receipt, payload, mPayment);
            final JSONObject params = new JSONObject();
            try {
                params.put("paymentSeq", payload.getPaymentSeq());
                params.put("userKey", payload.getUserSession().getUserId());
                params.put("userChannel", payload.getUserSession().getUserChannel());

                params.put("receipt", receipt);
                params.put("currency", mPayment.getCurrency());
                params.put("price", mPayment.getPrice());

            } catch (JSONException e) {
                // A JSON error reaches the caller as an unchecked exception, not through callback.
                throw new InAppRuntimeException(e.getMessage());
            }

            // The verification request is issued from the UI thread of activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requester.requestVerification(params, new InAppCallback<JsonElement>() {
                        @Override
                        public void onCallback(INEResult result, JsonElement callbackData) {
                            if (!result.isSuccess()) {
                                callback.onCallback(result, callbackData);
                            } else {
                                // If the response body is not a JSON object, data stays null and
                                // success is still reported, with null data.
                                JSONObject data = null;

                                try {
                                    data = new JSONObject(callbackData.toString());
                                } catch (JSONException e) {
                                    Logger.e(e);
                                }

                                // The log is deleted only after a successful server verification,
                                // so a failed verification leaves it on the device.
                                statusCallback.needsDeletePurchaseLog(payload.getPaymentSeq());
                                callback.onCallback(result, data);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Setting the fixed price here changes the shared payment field before it is turned into a
     * string, so consumedFinishedListener later reads the same 0.99 USD.
     */
    private LocalPurchasedFinishedListener purchaseFinishedListener = new LocalPurchasedFinishedListener() {

        @Override
        public void onCallback(String encodedPayload, String receipt) {
            Logger.d("LocalPurchasedFinishedListener.onCallback");
            payment.setCurrency(TEST_CURRENCY);
            payment.setPrice(TEST_PRICE);

            Payload payload = getPayloadByEncodedValue(encodedPayload);
            statusCallback.needsVerificationSignature(payload, receipt, payment.toString());
        }
    };

    private LocalConsumedFinishedListener consumedFinishedListener = new LocalConsumedFinishedListener() {

        @Override
        public void onCallback(String encodedPayload, String receipt) {
            // Passes payment.toString() again, still holding the price set when the purchase
            // finished.
            Payload payload = getPayloadByEncodedValue(encodedPayload);
            statusCallback.needsVerificationReceipt(payload, receipt, payment.toString());
        }
    };

    /**
     * The dialog cannot be cancelled and has only OK, so the flow moves on only when OK is
     * pressed, and then always with the fixed receipt.
     */
    private void showPurchaseComponent(final String encodedPayload, final LocalPurchasedFinishedListener listener) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The one-second pause runs inside the runnable on the UI thread, before the
                    // dialog is built.
                    Thread.sleep(1000);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.com_pridalio_iap_title_dialog_purchase);
                    builder.setMessage(R.string.com_pridalio_iap_notify_purchase_complete);
                    builder.setCancelable(false);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.d("OK Clicked.");

                            listener.onCallback(encodedPayload, TEST_MARKET_MOCK_RECEIPT);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } catch (InterruptedException e) {
                    Logger.e(e);
                }
            }
        });

    }

    interface LocalPurchasedFinishedListener {
        void onCallback(String encodedPayload, String receipt);
    }

    /**
     * No consume step exists, so the listener gets the fixed receipt at once.
     */
    private void consumeAsync(String encodedPayload, LocalConsumedFinishedListener listener) {
        listener.onCallback(encodedPayload, TEST_MARKET_MOCK_RECEIPT);
    }

    interface LocalConsumedFinishedListener {
        void onCallback(String encodedPayload, String receipt);
    }

    /**
     * There is no store, so no item is left out: every console item is answered at 0.99 USD.
     */
    @Override
    public void queryItemDetails(Activity mActivity, JSONArray productIdList, INECallback callback) {
        // One detail is produced per input index, and each entry must be a JSON object for its
        // fields to be read.
        JSONArray itemDetails = new JSONArray();
        try {
            for (int i = 0; i < productIdList.length(); i++) {
                JSONObject detailData = productIdList.optJSONObject(i);
                JSONObject item = newAtTestPrice();
                item.put("itemSeq", detailData.optLong("itemSeq"));
                item.put("itemName", detailData.optString("itemName"));
                item.put("marketItemId", detailData.optString("marketItemId"));
                // The US currency format renders 0.99 as "$0.99".
                item.put("localizedPrice", NumberFormat.getCurrencyInstance(Locale.US).format(TEST_PRICE));
                itemDetails.put(item);
            }
        } catch (JSONException e) {
            throw new InAppRuntimeException(e.getMessage());
        }
        // The callback parameter, not the callback field, gets the array synchronously as its
        // data.
        callback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), itemDetails);
    }

    /**
     * There is no store inventory: the incomplete purchases are this user's purchase logs. They are
     * verified at once, and the logs of those the server accepts are deleted.
     */
    @Override
    public void processesIncompletePurchases(final Activity mActivity, final INECallback callback, final JsonElement queryItemsResult) {
        final JSONObject toReturnResult = new JSONObject();
        final List<JSONObject> successList = new ArrayList<JSONObject>();
        final List<JSONObject> failList = new ArrayList<JSONObject>();
        try {
            // The current user's PURCHASED and CONSUMED logs are joined into a single array of
            // verification entries.
            JSONArray targets = JsonHelper.concat(getPurchaseLog(PurchaseStatus.PURCHASED), getPurchaseLog(PurchaseStatus.CONSUMED));

            // With nothing logged, success is answered at once with empty lists and no server call.
            if (targets.length() == 0) {
                setResultForProcessesIncompletePurchases(toReturnResult, successList, failList);
                callback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), toReturnResult);
                return;
            }

            // One request carries every target; the response is read as a JSON array with one
            // object per verified entry.
            requester.requestMultipleVerification(targets, new InAppCallback<JsonElement>() {
                @Override
                public void onCallback(INEResult result, JsonElement extra) {
                    // On failure the request's result and extra are passed on unchanged and no log
                    // is deleted.
                    if (!result.isSuccess()) {
                        callback.onCallback(result, extra);
                        return;
                    }
                    try {
                        JSONArray responseList = new JSONArray(extra.toString());
                        for (int i = 0; i < responseList.length(); i++) {
                            JSONObject responseObject = responseList.getJSONObject(i);
                            JSONObject returnItem = newAtTestPrice();
                            // getString throws JSONException when paymentSeq is missing, which
                            // surfaces as InAppRuntimeException, and the callback is not called.
                            returnItem.put("paymentSeq", responseObject.getString("paymentSeq"));
                            returnItem.put("purchaseToken", responseObject.opt("purchaseToken"));
                            returnItem.put("itemSeq", responseObject.opt("itemSeq"));
                            returnItem.put("marketItemId", responseObject.opt("marketItemId"));
                            (responseObject.optInt("code") == SUCCESS_CODE ? successList : failList).add(returnItem);
                        }
                        // Only the logs of successful entries are deleted, so failed ones stay for
                        // a later run.
                        deletePurchaseLog(successList);
                    } catch (JSONException e) {
                        throw new InAppRuntimeException(e.getMessage());
                    }
                    // The result has the same shape as in the empty case, with the success and
                    // fail lists filled in.
                    setResultForProcessesIncompletePurchases(toReturnResult, successList, failList);
                    callback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), toReturnResult);
                }
            });
        } catch (JSONException e) {
            throw new InAppRuntimeException(e.getMessage());
        }
    }

    /**
     * PURCHASED logs need the PURCHASE verification and CONSUMED logs the CONSUME verification.
     */
    private JSONArray getPurchaseLog(PurchaseStatus state) throws JSONException {
        // Each entry carries the fixed price and currency along with the log's receipt and
        // signature and the current session's channel and user id.
        JSONArray verifyInfoList = new JSONArray();
        UserSession userSession = InAppConfigurationManager.getInstance().getUserSession();

        // getListBy filters the stored logs by status and by the session passed in.
        for (PurchaseLog purchase : PurchaseLogDaoHelperFactory.createInstance().getListBy(state, userSession)) {
            JSONObject verifyInfo = newAtTestPrice();
            verifyInfo.put("verifyType", state == PurchaseStatus.PURCHASED ? AbstractInAppRequester.VerifyType.PURCHASE : AbstractInAppRequester.VerifyType.CONSUME);
            verifyInfo.put("paymentSeq", purchase.getPaymentSeq());
            verifyInfo.put("userChannel", userSession.getUserChannel());
            verifyInfo.put("userKey", userSession.getUserId());
            verifyInfo.put("receipt", purchase.getReceipt());
            verifyInfo.put("signature", purchase.getSignature());
            verifyInfoList.put(verifyInfo);
        }
        return verifyInfoList;
    }

    /**
     * A new object is built on each call, so fields added by one caller never show up in
     * another's.
     */
    private static JSONObject newAtTestPrice() throws JSONException {
        return new JSONObject().put("currency", TEST_CURRENCY).put("price", TEST_PRICE);
    }

}
