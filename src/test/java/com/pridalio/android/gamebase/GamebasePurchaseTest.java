/*
 * Drives the Gamebase purchase API under Robolectric against three local stubs: the Gamebase
 * server, the billing server (MobillServerStub) and the IAP console (IapServerStub), plus the
 * in-process store fakes IabHelper and BillingClient. setUp starts the stubs and points the SDK at
 * them through system properties, seeds item 1000123 on both item servers, prices gem_100 in the
 * store fake and builds a host activity. Each test calls start with a store code and then sends
 * requestPurchase through the IAPActivity the SDK launches. It finishes the purchase by clicking
 * the dialog, closing the activity or answering the store screen, and checks the codes and
 * receipts that reach the Answer callbacks.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.milevo.mobill.api.core.IAPActivity;
import com.milevo.mobill.api.google.service.IabHelper;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.iap.onestore.billing.client.BillingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.GamebaseServerStub;
import stubs.IapServerStub;
import stubs.MobillServerStub;
import testsupport.Answer;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class GamebasePurchaseTest {
    private final MobillServerStub mobill = new MobillServerStub();
    private final IapServerStub iapServer = new IapServerStub();
    private GamebaseServerStub gamebase;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        gamebase = new GamebaseServerStub().startAndWait();
        mobill.start();
        iapServer.start();
        // The URLs must be set before start runs initialize, because GamebaseSystemInfoTest shows
        // the server URL is read from this property.
        System.setProperty("pridalio.gamebase.server.url", gamebase.url());
        System.setProperty("pridalio.mobill.server.url", mobill.url());
        System.setProperty("pridalio.iap.server.url", iapServer.url());
        // gem_100 is on both item servers, but gem_500 only on the billing stub. That is why the
        // IAP console lists two items on TEST and one on ONESTORE.
        mobill.addItem(1001, 1000123L, "Gem 100", "gem_100", true);
        mobill.addItem(1001, 1000124L, "Gem 500", "gem_500", false);
        iapServer.addItem("1001", "Demo", "ONESTORE", 1000123L, "Gem 100", "gem_100", true);
        // The store fakes keep static state, so they are reset for every test. gem_100 gets
        // 1,200,000 in USD, which the GG test expects back as $1.20 and 1.2.
        IabHelper.reset();
        IabHelper.addProduct("gem_100", 1_200_000L, "USD");
        BillingClient.reset();
        // MobillConfigurationTest shows the IAP SDK refuses with 105 when INTERNET is not granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The web socket is a singleton that outlives the test, so it is disconnected before its
        // stub stops.
        GamebaseWebSocket.getInstance().disconnect();
        gamebase.stop();
        mobill.stop();
        iapServer.stop();
    }

    /** Initializes for the store and logs in as a guest, unless a saved session is restored. */
    private void start(String storeCode) {
        // Initialize must answer 0. A second call in the same test finds the session still logged
        // in and skips the guest login.
        Answer<LaunchingInfo> init = new Answer<>();
        Gamebase.initialize(activity, GamebaseConfiguration.newBuilder("GB-APP", "1.0.0", storeCode)
                .setZoneType("alpha").setIapAppId(1001).build(), init);
        assertEquals(0, init.code());
        if (!Gamebase.isLoggedIn()) {
            Answer<com.pridalio.android.gamebase.auth.data.AuthToken> login = new Answer<>();
            Gamebase.login(activity, "guest", null, login);
            assertEquals(0, login.code());
        }
    }

    private IAPActivity purchaseActivity() {
        // requestPurchase only records the IAPActivity intent on the host, and setup runs that
        // activity's lifecycle. Each call takes the next recorded intent, so call it exactly once
        // per purchase.
        return Robolectric.buildActivity(IAPActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void purchaseOnTheTestMarketForTheLoggedInUser() throws Exception {
        start("TEST");
        Answer<PurchasableReceipt> purchase = new Answer<>();
        Gamebase.requestPurchase(activity, 1000123L, purchase);
        purchaseActivity();
        // One purchase at a time.
        Answer<PurchasableReceipt> busy = new Answer<>();
        // The first purchase is still open in IAPActivity, so this second request comes back with
        // 4003 without starting an activity.
        Gamebase.requestPurchase(activity, 1000123L, busy);
        assertEquals(4003, busy.code());

        // On the TEST market the purchase waits on an AlertDialog, and its positive button
        // completes the payment.
        Looping.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, purchase.code());
        // The stub's first recorded payment must carry the receipt's paymentSeq and the Gamebase
        // user id as its user key.
        MobillServerStub.Payment payment = mobill.payments().get(0);
        assertEquals(payment.paymentSeq, purchase.data.paymentSeq);
        assertEquals(1000123L, purchase.data.itemSeq);
        assertEquals("gem_100", purchase.data.marketItemId);
        assertEquals(Gamebase.getUserID(), payment.userKey);

        Answer<List<PurchasableReceipt>> notConsumed = new Answer<>();
        Gamebase.requestItemListOfNotConsumed(activity, notConsumed);
        // The completed purchase leaves nothing unconsumed. The console lists the billing stub's
        // items in the order added, so index 1 is gem_500.
        assertTrue(notConsumed.await().data.isEmpty());
        Answer<List<PurchasableItem>> console = new Answer<>();
        Gamebase.requestItemListAtIAPConsole(activity, console);
        assertEquals("gem_500", console.await().data.get(1).marketItemId);
    }

    @Test
    public void purchaseErrorsAreMappedByTheAdapter() throws Exception {
        start("TEST");
        // The activity closed before the result counts as the user's cancel.
        Answer<PurchasableReceipt> closed = new Answer<>();
        Gamebase.requestPurchase(activity, 1000123L, closed);
        ActivityController<IAPActivity> controller =
                Robolectric.buildActivity(IAPActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The payment must be reserved on the server before the activity is torn down, so the
        // close comes after the server records it.
        Looping.until(() -> !mobill.payments().isEmpty());
        controller.pause().stop().destroy();
        assertEquals(4002, closed.code());

        // Any other IAP error is 4201, with the IAP's code and message as its cause.
        Answer<PurchasableReceipt> unknown = new Answer<>();
        // Item 999 is in no catalogue, so IAP error 107 comes back as 4201, with 107 and
        // InAppPurchaseException as its detail.
        Gamebase.requestPurchase(activity, 999L, unknown);
        purchaseActivity();
        assertEquals(4201, unknown.code());
        assertEquals(107, unknown.error.getDetailCode());
        assertEquals("InAppPurchaseException", unknown.error.getDetailDomain());
        JSONObject json = new JSONObject(unknown.error.toJsonString());
        assertEquals(4201, json.getInt("code"));
        assertTrue(unknown.error.getMessage().contains("Mobill server response on exception"));

        // The old ONE store module's code is refused.
        start("TS");
        Answer<PurchasableReceipt> ts = new Answer<>();
        Gamebase.requestPurchase(activity, 1000123L, ts);
        assertEquals(4201, ts.code());
        assertTrue(ts.error.getMessage().contains("OneStore v16"));
    }

    @Test
    public void storePricesRetryAndCancelOnGg() throws Exception {
        start("GG");
        Answer<List<PurchasableItem>> priced = new Answer<>();
        Gamebase.requestItemListPurchasable(activity, priced);
        // Store prices come from IabHelper: 1,200,000 becomes the localized $1.20 and the float
        // 1.2.
        assertEquals("$1.20", priced.await().data.get(0).localizedPrice);
        Answer<List<PurchasableItem>> market = new Answer<>();
        Gamebase.requestItemListAtMarketConsole(activity, market);
        assertEquals(1.2f, market.await().data.get(0).price, 0.001f);

        Answer<PurchasableRetryTransactionResult> retry = new Answer<>();
        Gamebase.requestRetryTransaction(activity, retry);
        // Nothing is pending, so the retry reports empty success and fail lists.
        assertTrue(retry.await().data.successList.isEmpty());
        assertTrue(retry.data.failList.isEmpty());

        Answer<PurchasableReceipt> cancelled = new Answer<>();
        Gamebase.requestPurchase(activity, 1000123L, cancelled);
        // On GG, IAPActivity starts the store screen for result. Answering it with RESULT_CANCELED
        // maps to 4002, the same code as closing the activity.
        IAPActivity host = purchaseActivity();
        ShadowActivity.IntentForResult store = Looping.startedForResult(host);
        shadowOf(host).receiveResult(store.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(4002, cancelled.code());
    }

    @Test
    public void consoleItemsOnOneStore() {
        start("ONESTORE");
        Answer<List<PurchasableItem>> console = new Answer<>();
        Gamebase.requestItemListAtIAPConsole(activity, console);
        // On ONESTORE the console list comes from the IAP console stub, which holds only gem_100,
        // tagged with marketId ONESTORE.
        List<PurchasableItem> items = console.await().data;
        assertEquals(1, items.size());
        assertEquals("gem_100", items.get(0).marketItemId);
        assertEquals("ONESTORE", items.get(0).marketId);
    }
}
