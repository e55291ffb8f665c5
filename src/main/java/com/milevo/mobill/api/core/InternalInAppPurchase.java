/*
 * Wraps a market-specific AbstractInAppPurchase, forwards every purchase operation to it, and owns
 * the status callback that writes purchase progress to a local purchase log. initializeInappHelper
 * copies this wrapper's payment, activity, callbacks and purchaseInInitialize into the wrapped
 * handler and installs mStatusCallback as its statusCallback before starting it. Each callback
 * method records a stage (PURCHASED before signature verification, CONSUMED before receipt
 * verification, deletion at the end) and then calls back into this class, which forwards to the
 * handler. Because the log is written before each verification, checkIncompletedPurchaseLogs can
 * resume an interrupted purchase at the next initialization.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.mobill.api.internal.ActiveSearchUnconsumeDaoHelperFactory;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelper;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

class InternalInAppPurchase extends AbstractInAppPurchase {

    private static final String TAG = "[InternalInAppPurchase]";

    // 외부에서 입력된 설정값
    private AbstractInAppPurchase inAppPurchase;

    InternalInAppPurchase(AbstractInAppRequester requester) {
        super(requester);
        Logger.v("set requester");
    }

    /**
     * Must run before any forwarding method, because every override below dereferences
     * inAppPurchase; InAppFactoryManager calls it right after the constructor.
     */
    void setInAppPurchase(AbstractInAppPurchase inAppPurchase) {
        Logger.v("set inAppPurchase");
        this.inAppPurchase = inAppPurchase;
    }

    /**
     * Installed into the wrapped handler by initializeInappHelper. Its methods read this wrapper's
     * payment field, so initializeInappHelper must have run before the handler invokes them.
     */
    private InAppPurchaseStatusCallback mStatusCallback = new InAppPurchaseStatusCallback() {
        @Override
        public void onInitializeInappHelper() {
            Logger.v("InAppPurchaseStatusCallback::checkIncompletedPurchaseLogs");
            // When a logged purchase was resumed, the inventory query is skipped, so each
            // initialization starts at most one of the two.
            if (!checkIncompletedPurchaseLogs()) {
                queryInventory();
            }
        }

        @Override
        public void needsLaunchPurchaseFlow(Payload payload) {
            launchPurchaseFlow(payload);
        }

        @Override
        public void needsVerificationSignature(Payload payload, Object... params) { //make PURCHASED PURCHASE_LOG
            inAppPurchase.sendLog(Log.INFO, payment, "needsVerificationSignature::payload.getPaymentSeq(): " + payload.getPaymentSeq()
                    + ", payment.getMarketItemId(): " + payment.getMarketItemId()
                    + ", purchaseLog insertOrUpdate, status: PURCHASED");

            PurchaseLogDaoHelper purchaseLogDaoHelper = PurchaseLogDaoHelperFactory.createInstance();
            // params must hold at least two Strings, or the indexing and casts throw before
            // verification starts. Writing the PURCHASED log before verifying lets a purchase
            // interrupted during verification be found and resumed later.
            purchaseLogDaoHelper.insertOrUpdate(new PurchaseLog(payload.getPaymentSeq(), payment.getMarketItemId(),
                    InAppConfigurationManager.getInstance().getUserSession(), (String) params[0], (String) params[1], PurchaseStatus.PURCHASED, payload.getRequestTime()));

            long appId = InAppConfigurationManager.getInstance().getAppId();
            String userId = InAppConfigurationManager.getInstance().getUserSession().getUserId();
            ActiveSearchUnconsumeDaoHelperFactory.createInstance().updateActive(appId, userId);

            verifySignature(payload, params);
        }

        @Override
        public void needsConsumePurchase(Payload payload, Object... params) {
            Logger.v("consume purchase start");
            consumePurchase(payload, params);
        }

        @Override
        public void needsVerificationReceipt(Payload payload, Object... params) { //update CONSUMED
            PurchaseLogDaoHelper purchaseLogDaoHelper = PurchaseLogDaoHelperFactory.createInstance();
            // Moving the log to CONSUMED before receipt verification means a later resume calls
            // verifyReceipt for this payment instead of repeating signature verification.
            purchaseLogDaoHelper.update(payload.getPaymentSeq(), PurchaseStatus.CONSUMED);
            inAppPurchase.sendLog(Log.INFO, payment, "needsVerificationReceipt::payload.getPaymentSeq(): " + payload.getPaymentSeq()
                    + ", purchaseLog status update PURCHASED --> CONSUMED");

            verifyReceipt(payload, params);
        }

        @Override
        public void needsDeletePurchaseLog(String paymentSeq) {
            PurchaseLogDaoHelper purchaseLogDaoHelper = PurchaseLogDaoHelperFactory.createInstance();
            // Removing the log ends the resume cycle: checkIncompletedPurchaseLogs will no longer
            // find this paymentSeq.
            purchaseLogDaoHelper.delete(paymentSeq);
            inAppPurchase.sendLog(Log.INFO, payment, "paymentSeq: " + paymentSeq + ", purchaseLog delete");
        }
    };

    @Override
    public void initializeInappHelper() {
        Logger.d("initializeIabHelper()");
        //call by reference
        inAppPurchase.payment = payment;
        inAppPurchase.activity = activity;
        inAppPurchase.callback = callback;
        inAppPurchase.apiCallback = apiCallback;
        inAppPurchase.statusCallback = mStatusCallback;
        inAppPurchase.purchaseInInitialize = purchaseInInitialize;

        // Started only after the fields above are assigned, so the handler sees them during its
        // own initialization. The assignments copy references: later changes to the shared objects
        // are visible to both, but reassigning a field here afterwards is not.
        inAppPurchase.initializeInappHelper();
    }

    /**
     * 완료되지 않은 구매로그가 있으면 첫 번째 PURCHASED 로그는 서명 검증, CONSUMED 로그는 영수증 검증을 이어서 진행
     *
     * @return 이어서 진행한 구매로그가 있으면 true
     */
    private boolean checkIncompletedPurchaseLogs() {
        boolean isProgress = false;

        PurchaseLogDaoHelper purchaseLogDaoHelper = PurchaseLogDaoHelperFactory.createInstance();
        // Logs are looked up by the current payment's market item id and the user session, so only
        // pending purchases of the same item and user are resumed.
        boolean isPurchaseProgress = purchaseLogDaoHelper.hasElements(payment.getMarketItemId(), InAppConfigurationManager.getInstance().getUserSession());

        if (isPurchaseProgress) {
            inAppPurchase.sendLog(Log.DEBUG, payment, "InternalInAppPurchase::has IncompletedPurchaseLogs: " + isPurchaseProgress);
            List<PurchaseLog> logs = purchaseLogDaoHelper.getAll(payment.getMarketItemId(), InAppConfigurationManager.getInstance().getUserSession());

            // Only the first log that is PURCHASED or CONSUMED is resumed, and then the loop
            // breaks; logs in any other status are passed over. For logs [other, PURCHASED A,
            // CONSUMED B], only A gets verifySignature and the method returns true.
            for (PurchaseLog purchaseLog : logs) {
                // The rebuilt payload is made from only the paymentSeq and the session, not the
                // original request time.
                Payload newPayload = new Payload(purchaseLog.getPaymentSeq(), InAppConfigurationManager.getInstance().getUserSession());

                Logger.d("purchaseLog.getStatusString(): " + purchaseLog.getStatusString());
                if (purchaseLog.isPurchased()) {
                    Logger.i("Purchase Local Log: %s", purchaseLog);
                    inAppPurchase.sendLog(Log.DEBUG, payment,
                            "InternalInAppPurchase::PurchaseLog in DB exist: call verifySignature: " + purchaseLog);
                    isProgress = true;
                    verifySignature(newPayload, purchaseLog.getReceipt(), purchaseLog.getSignature());
                    break;
                } else if (purchaseLog.isConsumed()) {
                    Logger.i("Purchase Local Log: %s", purchaseLog);
                    inAppPurchase.sendLog(Log.DEBUG, payment,
                            "InternalInAppPurchase::PurchaseLog in DB exist: call verifyReceipt: " + purchaseLog);
                    isProgress = true;
                    verifyReceipt(newPayload, purchaseLog.getReceipt(), purchaseLog.getSignature());
                    break;
                }
            }
        }

        return isProgress;
    }

    @Override
    public void queryInventory() {
        Logger.d("queryInventory()");
        inAppPurchase.sendLog(Log.INFO, payment, "InternalInAppPurchase::queryInventory()");
        inAppPurchase.queryInventory();
    }
    /**
     * This override and the others below only log and delegate to the wrapped handler, adding no
     * state of their own.
     */
    @Override
    public void launchPurchaseFlow(Payload payload) {
        Logger.d("launchPurchaseFlow()");
        inAppPurchase.launchPurchaseFlow(payload);
    }

    @Override
    public void verifySignature(Payload payload, Object... params) {
        Logger.d("verifySignature()");
        inAppPurchase.verifySignature(payload, params);
    }

    @Override
    public void consumePurchase(Payload payload, Object... params) {
        Logger.d("consumePurchase()");
        inAppPurchase.consumePurchase(payload, params);
    }

    @Override
    public void verifyReceipt(Payload payload, Object... params) {
        Logger.d("verifyReceipt()");
        inAppPurchase.verifyReceipt(payload, params);
    }

    /**
     * Uses the activity and callback passed in, not the ones copied during initializeInappHelper.
     */
    @Override
    public void queryItemDetails(Activity activity,
                                 JSONArray items, INECallback callback) {
        Logger.d("queryItemDetails()");
        inAppPurchase.queryItemDetails(activity, items, callback);
    }

    @Override
    public void processesIncompletePurchases(Activity activity,
                                             INECallback callback, JsonElement itemDetailsResult) {
        Logger.d("processesIncompletePurchases()");
        inAppPurchase.processesIncompletePurchases(activity, callback, itemDetailsResult);
    }

    @Override
    public void onResume() {
        Logger.d("onResume()");
        inAppPurchase.onResume();

    }

    /**
     * Callback for when a purchase is finished
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent receivedData) {
        Logger.d("InternalInAppPurchase.onActivityResult()");
        inAppPurchase.onActivityResult(requestCode, resultCode, receivedData);

    }

    @Override
    public void onDestroy() {
        Logger.d("onDestroy()");
        inAppPurchase.onDestroy();

    }

    @Override
    public void onRestart() {
        Logger.d("onRestart()");
        inAppPurchase.onRestart();
    }
}
