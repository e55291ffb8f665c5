/*
 * Drives the same purchase facade with market ONESTORE, where purchases and store login run
 * through IapServicePurchaseActivity and IapServiceLoginActivity and an in-test BillingClient
 * whose login, paying and availability switches each test sets. requestPurchase starts the
 * purchase screen for result with request code 258; that screen starts the store for result, and
 * the test feeds RESULT_OK back before waiting on the callback. Store login runs the same way with
 * request code 257. setUp resets BillingClient so switches from earlier tests do not carry over,
 * then prices gem_100 at "1200".
 */
package com.pridalio.android.iap.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.milevo.mobill.api.core.InAppServer;
import com.pridalio.android.iap.InAppPurchase;
import com.pridalio.android.iap.InAppPurchases;
import com.pridalio.android.iap.exception.InAppPurchaseException;
import com.pridalio.android.iap.onestore.billing.client.BillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import stubs.IapServerStub;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class OneStoreFacadeTest {
    private final IapServerStub server = new IapServerStub();
    private final InAppPurchase iap = InAppPurchases.InAppPurchase;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("pridalio.iap.server.url", server.url());
        server.addItem("1001", "Demo", "ONESTORE", 1000123L, "Gem 100", "gem_100", true);
        server.addItem("1001", "Demo", "ONESTORE", 1000124L, "Old gem", "gem_old", false);
        // Clears switches and products left by earlier tests before gem_100 is added again.
        BillingClient.reset();
        BillingClient.addProduct("gem_100", "1200");
        iap.registerAppId(1001);
        iap.registerMarketId("ONESTORE");
        iap.registerServerPhase(InAppServer.ALPHA);
        iap.registerUserId("user-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T> T await(AtomicReference<T> value) {
        Looping.until(() -> value.get() != null);
        return value.get();
    }

    private static class Answer {
        JSONObject purchase;
        InAppPurchaseException error;
    }

    private ActivityController<IapServicePurchaseActivity> startPurchase(AtomicReference<Answer> answer) {
        iap.requestPurchase(activity, 1000123L, (purchase, e) -> {
            Answer a = new Answer();
            a.purchase = purchase;
            a.error = e;
            answer.set(a);
        });
        // Looping.startedForResult loops until the activity has started another one for result and
        // returns that intent and request code.
        ShadowActivity.IntentForResult started = Looping.startedForResult(activity);
        assertEquals(258, started.requestCode);
        return Robolectric.buildActivity(IapServicePurchaseActivity.class, started.intent).setup();
    }

    @Test
    public void purchaseIsHostedByThePurchaseActivity() throws Exception {
        BillingClient.setLoggedIn(true);
        BillingClient.setPaying(true);
        AtomicReference<Answer> answer = new AtomicReference<>();
        IapServicePurchaseActivity host = startPurchase(answer).get();
        ShadowActivity.IntentForResult store = Looping.startedForResult(host);
        // Delivers the store's RESULT_OK to the purchase screen, which then verifies the payment
        // with the server.
        shadowOf(host).receiveResult(store.intent, Activity.RESULT_OK, new Intent());
        Answer result = await(answer);

        assertNull(result.error);
        IapServerStub.Payment payment = server.payments().get(0);
        assertEquals(payment.paymentSeq, result.purchase.getString("paymentSeq"));
        assertEquals(1000123L, result.purchase.getLong("itemSeq"));
        assertEquals("gem_100", result.purchase.getString("marketItemId"));
        // The price comes from the store product, "1200" KRW, not from the stub.
        assertEquals(1200f, (float) result.purchase.getDouble("price"), 0.001f);
        assertEquals("KRW", result.purchase.getString("currency"));
        assertEquals(payment.purchaseToken, result.purchase.getString("purchaseToken"));
        assertTrue(host.isFinishing());

        // The server lists the verified purchase until it is consumed.
        AtomicReference<JSONArray> purchases = new AtomicReference<>();
        iap.queryPurchases(activity, (list, e) -> purchases.set(list));
        JSONArray unconsumed = await(purchases);
        // The verified purchase is still unconsumed, so the server lists it with the same purchase
        // token.
        assertEquals(1, unconsumed.length());
        assertEquals(payment.purchaseToken, unconsumed.getJSONObject(0).getString("purchaseToken"));
    }

    @Test
    public void purchaseErrors() {
        iap.registerUserId("");
        AtomicReference<Answer> noUser = new AtomicReference<>();
        iap.requestPurchase(activity, 1000123L, (purchase, e) -> {
            Answer a = new Answer();
            a.error = e;
            noUser.set(a);
        });
        // With an empty user id no screen is built here, yet the callback still gets 101.
        assertEquals(101, await(noUser).error.getErrorCode());

        iap.registerUserId("user-1");
        BillingClient.setLoggedIn(true);
        AtomicReference<Answer> closed = new AtomicReference<>();
        ActivityController<IapServicePurchaseActivity> controller = startPurchase(closed);
        // Waits until the purchase screen has started the store, then destroys it before any
        // result, which gives 118.
        Looping.startedForResult(controller.get());
        controller.pause().stop().destroy();
        assertEquals(118, await(closed).error.getErrorCode());

        // Started without a product, the purchase screen answers once and closes.
        AtomicReference<Answer> noProduct = new AtomicReference<>();
        iap.requestPurchase(activity, 1000123L, (purchase, e) -> {
            Answer a = new Answer();
            a.error = e;
            noProduct.set(a);
        });
        // A blank product seq in the intent makes the screen finish at once; the 108 answer
        // arrives after it is destroyed.
        Intent intent = Looping.startedForResult(activity).intent.putExtra(IapServicePurchaseActivity.EXTRA_PRODUCT_SEQ, "");
        ActivityController<IapServicePurchaseActivity> empty =
                Robolectric.buildActivity(IapServicePurchaseActivity.class, intent).setup();
        assertTrue(empty.get().isFinishing());
        empty.pause().stop().destroy();
        assertEquals(108, await(noProduct).error.getErrorCode());
    }

    @Test
    public void itemsNeedTheStoreLoginWhichTheUserMayDecline() throws Exception {
        AtomicReference<InAppPurchaseException> declined = new AtomicReference<>();
        iap.queryItems(activity, (items, e) -> declined.set(e));
        Looping.until(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(202, await(declined).getErrorCode());
        ShadowDialog.reset();

        AtomicReference<JSONArray> items = new AtomicReference<>();
        iap.queryItems(activity, (list, e) -> items.set(list));
        Looping.until(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult login = Looping.startedForResult(activity);
        assertEquals(257, login.requestCode);
        IapServiceLoginActivity loginActivity =
                Robolectric.buildActivity(IapServiceLoginActivity.class, login.intent).setup().get();
        ShadowActivity.IntentForResult storeLogin = Looping.startedForResult(loginActivity);
        // The login screen starts the store's own login action, and the store's RESULT_OK lets
        // queryItems go on.
        assertEquals(BillingClient.ACTION_LOGIN, storeLogin.intent.getAction());
        shadowOf(loginActivity).receiveResult(storeLogin.intent, Activity.RESULT_OK, new Intent());

        JSONArray list = await(items);
        assertEquals(1, list.length());
        assertEquals(1000123L, list.getJSONObject(0).getLong("itemSeq"));
        assertEquals("gem_100", list.getJSONObject(0).getString("marketItemId"));
        assertEquals("KRW", list.getJSONObject(0).getString("currency"));
        // localizedPrice is formatted from 1200 with a thousands separator, so it contains
        // "1,200".
        assertTrue(list.getJSONObject(0).getString("localizedPrice").contains("1,200"));
        assertTrue(loginActivity.isFinishing());
    }

    @Test
    public void catalogueAndIncompletePurchases() throws Exception {
        AtomicReference<JSONArray> catalogue = new AtomicReference<>();
        iap.queryTCConsoleItems(activity, (list, e) -> catalogue.set(list));
        JSONArray items = await(catalogue);
        // Only one catalogue entry comes back here, named "Gem 100".
        assertEquals(1, items.length());
        assertEquals("Gem 100", items.getJSONObject(0).getString("itemName"));

        // A paid purchase whose consume failed in the store is finished by processesIncompletePurchases.
        BillingClient.setLoggedIn(true);
        BillingClient.setPaying(true);
        AtomicReference<Answer> first = new AtomicReference<>();
        IapServicePurchaseActivity host = startPurchase(first).get();
        shadowOf(host).receiveResult(Looping.startedForResult(host).intent, Activity.RESULT_OK, new Intent());
        // Switched off right after the store's result, so the purchase fails with 111 while the
        // server keeps the payment; switched back on so the later step can reach the store.
        BillingClient.setAvailable(false);
        assertEquals(111, await(first).error.getErrorCode());
        BillingClient.setAvailable(true);

        AtomicReference<JSONObject> processed = new AtomicReference<>();
        iap.processesIncompletePurchases(activity, (result, e) -> processed.set(result));
        JSONObject result = await(processed);
        assertEquals(1, result.getJSONArray("successList").length());
        assertEquals(server.payments().get(0).paymentSeq,
                result.getJSONArray("successList").getJSONObject(0).getString("paymentSeq"));
        assertEquals(0, result.getJSONArray("failList").length());
        // Finishing the incomplete purchase leaves the server payment at FINISH and puts it in
        // successList.
        assertEquals("FINISH", server.payments().get(0).status);
    }
}
