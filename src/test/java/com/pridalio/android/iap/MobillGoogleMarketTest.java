/*
 * Drives the IAP SDK's GG market flow against the billing server stub (MobillServerStub) and the
 * in-process store fake IabHelper. The flow is reservation on the server, the store's purchase
 * screen inside IAPActivity, signature verification, consume and receipt verification. A local
 * purchase log records the PURCHASED and CONSUMED stages so unfinished payments can resume. setUp
 * registers app, market, phase and user and empties that log. Tests start purchases with
 * startPurchase and answer the store screen with storeAnswers, or stop the server between screen
 * and result. They then check error codes, server payment status, the fake's owned purchases and
 * the log.
 */
package com.pridalio.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.milevo.mobill.api.core.IAPActivity;
import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.milevo.mobill.api.core.InAppServer;
import com.milevo.mobill.api.google.service.IabHelper;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelper;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.internal.RepositoryMaster;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;
import com.pridalio.android.iap.exception.InAppPurchaseException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.MobillServerStub;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class MobillGoogleMarketTest {
    private final MobillServerStub server = new MobillServerStub();
    /**
     * The SDK's shared purchase object. Its registrations are process-wide.
     */
    private final InAppPurchase iap = InAppPurchases.InAppPurchase;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("pridalio.mobill.server.url", server.url());
        server.addItem(1001, 1000123L, "Gem 100", "gem_100", true);
        server.addItem(1001, 1000124L, "Gem 500", "gem_500", true);
        IabHelper.reset();
        // The fake prices in millionths: 1,200,000 is 1.2 and 4,990,000 is 4.99 USD.
        IabHelper.addProduct("gem_100", 1_200_000L, "USD");
        IabHelper.addProduct("gem_500", 4_990_000L, "USD");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        iap.registerAppId(1001);
        iap.registerMarketId("GG");
        iap.registerServerPhase(InAppServer.ALPHA);
        iap.registerUserId("user-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The purchase log lives on for the whole process: each test starts from an empty one.
        RepositoryMaster.open(RuntimeEnvironment.getApplication());
        for (PurchaseStatus status : PurchaseStatus.values()) {
            for (PurchaseLog log : logs(status)) {
                PurchaseLogDaoHelperFactory.createInstance().delete(log.getPaymentSeq());
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static class Answer {
        JSONObject purchase;
        InAppPurchaseException error;
    }

    /** Starts a purchase in IAPActivity, as Android would; returns the activity. */
    private IAPActivity startPurchase(long itemSeq, AtomicReference<Answer> answer) {
        // The callback packs the purchase or error into an Answer. IAPActivity is then built from
        // the intent that requestPurchase started, and setup runs its lifecycle.
        iap.requestPurchase(activity, itemSeq, (purchase, e) -> {
            Answer a = new Answer();
            a.purchase = purchase;
            a.error = e;
            answer.set(a);
        });
        return Robolectric.buildActivity(IAPActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Waits for the store's purchase screen (the reservation is done by then). */
    private static ShadowActivity.IntentForResult storeScreen(IAPActivity iapActivity) {
        // Looping.startedForResult waits until IAPActivity starts the store's activity for result,
        // and it must be the fake's purchase action.
        ShadowActivity.IntentForResult started = Looping.startedForResult(iapActivity);
        assertEquals(IabHelper.ACTION_PURCHASE, started.intent.getAction());
        return started;
    }

    /** Waits for the store's purchase screen and hands its result back to IAPActivity. */
    private static void storeAnswers(IAPActivity iapActivity, int resultCode) {
        // The result reaches IAPActivity's onActivityResult with an empty Intent. Whether it
        // counts as paid is decided by IabHelper.setPaying: RESULT_OK alone gives 109.
        shadowOf(iapActivity).receiveResult(storeScreen(iapActivity).intent, resultCode, new Intent());
    }

    private static <T> T await(AtomicReference<T> value) {
        Looping.until(() -> value.get() != null);
        return value.get();
    }

    private static List<PurchaseLog> logs(PurchaseStatus status) {
        // Logs are filtered by status and by the current user session, so switching user hides
        // another user's logs.
        return PurchaseLogDaoHelperFactory.createInstance().getListBy(status,
                InAppConfigurationManager.getInstance().getUserSession());
    }

    @Test
    public void aLogSavedAgainForItsPaymentReplacesTheStoredOne() {
        UserSession user = InAppConfigurationManager.getInstance().getUserSession();
        PurchaseLogDaoHelper dao = PurchaseLogDaoHelperFactory.createInstance();
        // insertOrUpdate is keyed on the paymentSeq. The second P-1 log replaces the first and
        // reports 1 row, leaving no PURCHASED entry and only receipt-2 under CONSUMED.
        dao.insertOrUpdate(new PurchaseLog("P-1", "gem_100", user, "receipt-1", "sig-1", PurchaseStatus.PURCHASED, 1L));
        assertEquals(1, dao.insertOrUpdate(
                new PurchaseLog("P-1", "gem_100", user, "receipt-2", "sig-2", PurchaseStatus.CONSUMED, 2L)));
        assertTrue(logs(PurchaseStatus.PURCHASED).isEmpty());
        assertEquals("receipt-2", logs(PurchaseStatus.CONSUMED).get(0).getReceipt());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndVerifiedAgain() throws Exception {
        // With paying on, the fake store reports the purchase as paid and owned until it is
        // consumed.
        IabHelper.setPaying(true);
        AtomicReference<Answer> answer = new AtomicReference<>();
        storeAnswers(startPurchase(1000123L, answer), Activity.RESULT_OK);
        Answer result = await(answer);

        assertNull(result.error);
        MobillServerStub.Payment payment = server.payments().get(0);
        // The server marks the payment COMPLETE only after both verifications.
        assertEquals("COMPLETE", payment.status);
        assertEquals(payment.paymentSeq, result.purchase.getString("paymentSeq"));
        assertEquals(payment.purchaseToken, result.purchase.getString("purchaseToken"));
        // Bought without a price of the game's own: the store's price and currency.
        assertEquals("USD", result.purchase.getString("currency"));
        assertEquals(1.2, result.purchase.getDouble("price"), 1e-6);
        assertEquals("gem_100", new JSONObject(payment.receipt).getString("productId"));
        // The consume empties the fake's owned purchases, and the finished payment leaves no log
        // in either stage.
        assertTrue(IabHelper.ownedPurchases().isEmpty());
        assertTrue(logs(PurchaseStatus.PURCHASED).isEmpty());
        assertTrue(logs(PurchaseStatus.CONSUMED).isEmpty());
    }

    @Test
    public void cancelUnpaidAndServerRefusalEndThePurchase() throws Exception {
        AtomicReference<Answer> cancelled = new AtomicReference<>();
        storeAnswers(startPurchase(1000123L, cancelled), Activity.RESULT_CANCELED);
        // A cancelled store screen gives 104. Then RESULT_OK without paying gives 109.
        assertEquals(104, await(cancelled).error.getErrorCode());

        AtomicReference<Answer> unpaid = new AtomicReference<>();
        storeAnswers(startPurchase(1000123L, unpaid), Activity.RESULT_OK);
        assertEquals(109, await(unpaid).error.getErrorCode());

        // The server has another receipt on record for the payment: the signature verification fails.
        IabHelper.setPaying(true);
        AtomicReference<Answer> refused = new AtomicReference<>();
        IAPActivity iapActivity = startPurchase(1000123L, refused);
        // Each attempt reserves a payment, so this third one is index 2. Its receipt on the server
        // is swapped before the store answers, so the signature check fails with 107.
        Looping.until(() -> server.payments().size() == 3);
        server.payments().get(2).receipt = "{}";
        storeAnswers(iapActivity, Activity.RESULT_OK);
        assertEquals(107, await(refused).error.getErrorCode());
        // Only the refused payment stays logged as PURCHASED. The cancelled and unpaid attempts
        // left no log.
        assertEquals(1, logs(PurchaseStatus.PURCHASED).size());
    }

    @Test
    public void unfinishedPurchasesResumeAndAnotherAccountsItemIsRefused() throws Exception {
        IabHelper.setPaying(true);
        // The server cannot be reached when the signature is verified: the log stays PURCHASED.
        AtomicReference<Answer> first = new AtomicReference<>();
        IAPActivity iapActivity = startPurchase(1000123L, first);
        ShadowActivity.IntentForResult screen = storeScreen(iapActivity);
        // The server stops after the reservation but before the store's result, so verification
        // gets 100. The paid purchase stays logged under its paymentSeq.
        server.stop();
        shadowOf(iapActivity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
        assertEquals(100, await(first).error.getErrorCode());
        String paymentSeq = server.payments().get(0).paymentSeq;
        assertEquals(paymentSeq, logs(PurchaseStatus.PURCHASED).get(0).getPaymentSeq());

        // Another account cannot buy the item this user owns and has not consumed.
        server.start();
        // The property is set again from the restarted stub's url.
        System.setProperty("pridalio.mobill.server.url", server.url());
        iap.registerUserId("user-2");
        AtomicReference<Answer> other = new AtomicReference<>();
        startPurchase(1000123L, other);
        // gem_100 is still owned in the fake store from user-1's unfinished payment, so user-2's
        // request ends with 119.
        assertEquals(119, await(other).error.getErrorCode());

        // Without its log, the owned item of this user is still found in the store and finished.
        iap.registerUserId("user-1");
        PurchaseLogDaoHelperFactory.createInstance().delete(paymentSeq);
        AtomicReference<Answer> resumed = new AtomicReference<>();
        // With the log gone, the purchase is found among the store's owned items and finished
        // under the original paymentSeq. It makes no new payment and leaves the store empty.
        startPurchase(1000123L, resumed);
        Answer result = await(resumed);
        assertNull(result.error);
        assertEquals(paymentSeq, result.purchase.getString("paymentSeq"));
        assertEquals("COMPLETE", server.payments().get(0).status);
        assertTrue(IabHelper.ownedPurchases().isEmpty());
    }

    @Test
    public void itemsIncompletePurchasesAndCatalogue() throws Exception {
        AtomicReference<JSONArray> items = new AtomicReference<>();
        iap.queryItems(activity, (list, e) -> items.set(list));
        // Both items come back with store prices. Index 1 is gem_500: 4,990,000 gives $4.99 and
        // 4.99.
        JSONArray priced = await(items);
        assertEquals(2, priced.length());
        assertEquals("$4.99", priced.getJSONObject(1).getString("localizedPrice"));
        assertEquals(4.99, priced.getJSONObject(1).getDouble("price"), 0.001);

        AtomicReference<JSONArray> catalogue = new AtomicReference<>();
        iap.queryTCConsoleItems(activity, (list, e) -> catalogue.set(list));
        // The console catalogue comes from the server in the order added, so index 1 is item
        // 1000124.
        assertEquals(1000124L, await(catalogue).getJSONObject(1).getLong("itemSeq"));

        // A: paid in the store, but the server was down for the signature verification (log PURCHASED).
        IabHelper.setPaying(true);
        AtomicReference<Answer> first = new AtomicReference<>();
        IAPActivity iapActivity = startPurchase(1000124L, first);
        ShadowActivity.IntentForResult screen = storeScreen(iapActivity);
        // Item 1000124 is bought, then the server goes down after the reservation. This is
        // purchase A, index 0 on the server.
        server.stop();
        shadowOf(iapActivity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
        await(first);
        server.start();
        System.setProperty("pridalio.mobill.server.url", server.url());
        // B: verified and consumed, but the server refused the receipt verification (log CONSUMED): it had
        // another receipt on record by then.
        AtomicReference<Answer> second = new AtomicReference<>();
        iapActivity = startPurchase(1000123L, second);
        storeAnswers(iapActivity, Activity.RESULT_OK);
        // B's payment reaches PAID once its signature is verified and it is consumed. Only then is
        // its receipt swapped, so just the final receipt verification fails.
        while (!"PAID".equals(server.payments().get(1).status)) {
            Thread.sleep(10);
        }
        String receipt = server.payments().get(1).receipt;
        server.payments().get(1).receipt = "{}";
        assertEquals(107, await(second).error.getErrorCode());
        // The real receipt is put back, so processing B later succeeds.
        server.payments().get(1).receipt = receipt;
        String paymentA = server.payments().get(0).paymentSeq;
        String paymentB = server.payments().get(1).paymentSeq;

        AtomicReference<JSONArray> incomplete = new AtomicReference<>();
        iap.queryPurchases(activity, (list, e) -> incomplete.set(list));
        JSONArray paid = await(incomplete);
        // Only B, the CONSUMED one that the server holds as PAID, is listed as incomplete. A is
        // not.
        assertEquals(1, paid.length());
        assertEquals(paymentB, paid.getJSONObject(0).getString("paymentSeq"));

        AtomicReference<JSONObject> processed = new AtomicReference<>();
        iap.processesIncompletePurchases(activity, (result, e) -> processed.set(result));
        // Processing finishes A and then B with no failures. Both end COMPLETE, the store owns
        // nothing, and both log stages are empty.
        JSONObject result = await(processed);
        JSONArray successList = result.getJSONArray("successList");
        assertEquals(2, successList.length());
        assertEquals(paymentA, successList.getJSONObject(0).getString("paymentSeq"));
        assertEquals(paymentB, successList.getJSONObject(1).getString("paymentSeq"));
        assertEquals(0, result.getJSONArray("failList").length());
        assertEquals("COMPLETE", server.payments().get(0).status);
        assertEquals("COMPLETE", server.payments().get(1).status);
        assertTrue(IabHelper.ownedPurchases().isEmpty());
        assertTrue(logs(PurchaseStatus.PURCHASED).isEmpty());
        assertTrue(logs(PurchaseStatus.CONSUMED).isEmpty());
    }
}
