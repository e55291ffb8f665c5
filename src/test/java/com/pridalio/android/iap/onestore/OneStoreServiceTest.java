/*
 * Drives the OneStore StoreApi against an HTTP IapServerStub and the static controls of
 * BillingClient. Those controls set login, paying, availability, the store catalog and the owned
 * purchases. Each test starts a fresh server and resets BillingClient. The server lists gem_100
 * and gem_500 for app 1001, while the store knows gem_100 and not_on_server, so only gem_100 is on
 * both. When the SDK starts a store activity from the Robolectric activity, the test picks up its
 * request code and feeds a result back through store.onActivityResult. Callbacks are awaited with
 * the main looper running. Results are checked by code, by server payment status, by owned store
 * purchases and by rows in PurchaseDatabase.
 */
package com.pridalio.android.iap.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.ProductInfo;
import com.pridalio.android.iap.PurchaseInfo;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.StoreApi;
import com.pridalio.android.iap.StoreConfig;
import com.pridalio.android.iap.StoreFactory;
import com.pridalio.android.iap.onestore.billing.BillingApi;
import com.pridalio.android.iap.onestore.billing.PurchaseParams;
import com.pridalio.android.iap.onestore.billing.client.BillingClient;
import com.pridalio.android.iap.onestore.billing.model.OneStorePurchase;
import com.pridalio.android.iap.onestore.database.PurchaseDatabase;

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

import stubs.IapServerStub;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class OneStoreServiceTest {
    private final IapServerStub server = new IapServerStub();
    private StoreApi store;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The property points the SDK's server calls at the stub started just above.
        System.setProperty("pridalio.iap.server.url", server.url());
        server.addItem("1001", "Demo", "ONESTORE", 1000123L, "Gem 100", "gem_100", true);
        server.addItem("1001", "Demo", "ONESTORE", 1000124L, "Gem 500", "gem_500", true);
        // BillingClient keeps its state in static fields, so without this reset login, catalog and
        // owned purchases would carry over between tests.
        BillingClient.reset();
        BillingClient.addProduct("gem_100", "1200");
        // A store product with no server item, which the product query must leave out.
        BillingClient.addProduct("not_on_server", "900");
        store = StoreFactory.createStore(RuntimeEnvironment.getApplication(), StoreConfig.builder()
                .setAppSequence("1001").setStoreCode("ONESTORE").setServiceZone("REAL").setCountryCode("KR").build());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The store is disposed before the server stops, and the property is cleared so later
        // tests do not reach a stopped port.
        store.dispose();
        server.stop();
        System.clearProperty("pridalio.iap.server.url");
    }

    /**
     * Polls until the callback has set a value, so a callback that delivers null would time out
     * here.
     */
    private static <T> T await(AtomicReference<T> result) {
        Looping.until(() -> result.get() != null);
        return result.get();
    }

    private IapResult connect() {
        AtomicReference<IapResult> result = new AtomicReference<>();
        store.connect(result::set);
        return await(result);
    }

    /** The request code of the store activity the SDK started, after waiting for it. */
    private int startedStoreActivity(String action) {
        // The request code returned is the one the SDK chose, which onActivityResult must receive
        // back to be matched.
        ShadowActivity.IntentForResult started = Looping.startedForResult(activity);
        assertEquals(action, started.intent.getAction());
        return started.requestCode;
    }

    /**
     * Holds both callback arguments so a single AtomicReference can signal completion.
     */
    private static class Purchase {
        IapResult result;
        PurchaseInfo info;
    }

    /**
     * The reference is returned at once, so the caller can answer the store activity before
     * awaiting the result; the user is user-1 and the request code is 101.
     */
    private AtomicReference<Purchase> purchase(String productSeq) {
        AtomicReference<Purchase> done = new AtomicReference<>();
        store.requestPurchase(activity, productSeq, "user-1", 101, (result, info) -> {
            Purchase purchase = new Purchase();
            purchase.result = result;
            purchase.info = info;
            done.set(purchase);
        });
        return done;
    }

    private JSONArray storedPurchases() {
        // The tests expect null when no purchase is stored for user-1 in zone REAL, and an array
        // otherwise.
        return new PurchaseDatabase(RuntimeEnvironment.getApplication()).getPurchases("user-1", "REAL");
    }

    @Test
    public void storeCodesOtherThanOneStoreAreRefused() {
        try {
            StoreFactory.createStore(RuntimeEnvironment.getApplication(), StoreConfig.builder()
                    .setAppSequence("1001").setStoreCode("GG").setCountryCode("KR").build());
            throw new AssertionError("GG was accepted");
        } catch (IllegalArgumentException expected) {
            // The exception message must begin with the refused store code.
            assertTrue(expected.getMessage().startsWith("GG"));
        }
    }

    @Test
    public void connectNeedsLoginUntilTheStoreLoginSucceeds() {
        // Code 202 is expected while the store reports no login.
        assertEquals(202, connect().getCode());

        AtomicReference<IapResult> cancelled = new AtomicReference<>();
        store.requestLogin(activity, 101, cancelled::set);
        int requestCode = startedStoreActivity(BillingClient.ACTION_LOGIN);
        // onActivityResult returns true for a request code it started itself, even on a cancel.
        assertTrue(store.onActivityResult(requestCode, Activity.RESULT_CANCELED, null));
        assertEquals(104, await(cancelled).getCode());

        AtomicReference<IapResult> login = new AtomicReference<>();
        store.requestLogin(activity, 101, login::set);
        assertTrue(store.onActivityResult(startedStoreActivity(BillingClient.ACTION_LOGIN), Activity.RESULT_OK, new Intent()));
        assertEquals(0, await(login).getCode());
        assertEquals(0, connect().getCode());
        // An unknown request code, 999, is not claimed and returns false.
        assertFalse(store.onActivityResult(999, Activity.RESULT_OK, null));
    }

    @Test
    public void productsJoinServerItemsWithStorePrices() {
        BillingClient.setLoggedIn(true);
        AtomicReference<List<ProductInfo>> products = new AtomicReference<>();
        store.queryProducts((result, list) -> products.set(list));
        List<ProductInfo> list = await(products);
        // Of three candidates, only the product on both the server and the store is listed: name
        // from the server, price 1200 from the store, and KRW as the currency for country KR.
        assertEquals(1, list.size());
        assertEquals("1000123", list.get(0).getProductSeq());
        assertEquals("gem_100", list.get(0).getProductId());
        assertEquals("Gem 100", list.get(0).getProductName());
        assertEquals("1200", list.get(0).getPrice());
        assertEquals("KRW", list.get(0).getPriceCurrencyCode());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndFinished() throws Exception {
        BillingClient.setLoggedIn(true);
        BillingClient.setPaying(true);
        // setPaying(true) makes the store activity's OK result count as a paid purchase, unlike
        // the cancel test.
        AtomicReference<Purchase> done = purchase("1000123");
        store.onActivityResult(startedStoreActivity(BillingClient.ACTION_PURCHASE), Activity.RESULT_OK, new Intent());
        Purchase purchase = await(done);

        assertEquals(purchase.result.getMessage(), 0, purchase.result.getCode());
        IapServerStub.Payment payment = server.payments().get(0);
        // The info's productSeq carries the server's paymentSeq, its productId the server item
        // number and its productName the store id; the assertions fix that mapping.
        assertEquals(payment.paymentSeq, purchase.info.getProductSeq());
        assertEquals("1000123", purchase.info.getProductId());
        assertEquals("gem_100", purchase.info.getProductName());
        assertEquals(payment.purchaseToken, purchase.info.getPurchaseToken());
        assertEquals("FINISH", payment.status);
        assertEquals("1200", payment.price);
        // The receipt carries the developer payload: app "R" + hex(1001), and the paymentSeq in hex.
        JSONObject payload = new JSONObject(payment.receipt.getString("developerPayload"));
        assertEquals("R3e9", payload.getString("aId"));
        assertEquals(Long.toHexString(Long.parseLong(payment.paymentSeq)), payload.getString("pS"));
        // After a finished purchase, nothing stays owned in the store and no record stays in the
        // database.
        assertTrue(BillingClient.ownedPurchases().isEmpty());
        assertNull(storedPurchases());

        AtomicReference<List<PurchaseInfo>> history = new AtomicReference<>();
        // History for user-1 lists the finished purchase by its token.
        store.queryPurchases("user-1", (result, list) -> history.set(list));
        assertEquals(payment.purchaseToken, await(history).get(0).getPurchaseToken());
    }

    @Test
    public void cancelClosesThePaymentAndAnUnpaidPurchaseFails() {
        BillingClient.setLoggedIn(true);
        AtomicReference<Purchase> cancelled = purchase("1000123");
        store.onActivityResult(startedStoreActivity(BillingClient.ACTION_PURCHASE), Activity.RESULT_CANCELED, null);
        // Cancelling in the store gives code 104 and closes the server payment as USER_CLOSE.
        assertEquals(104, await(cancelled).result.getCode());
        assertEquals("USER_CLOSE", server.payments().get(0).status);

        AtomicReference<Purchase> unpaid = purchase("1000123");
        // Paying was never enabled here, so an OK result has no purchase behind it. The result is
        // code 109, the second payment stays RESERVED and no info is given.
        store.onActivityResult(startedStoreActivity(BillingClient.ACTION_PURCHASE), Activity.RESULT_OK, new Intent());
        assertEquals(109, await(unpaid).result.getCode());
        assertEquals("RESERVED", server.payments().get(1).status);
        assertNull(await(unpaid).info);
    }

    @Test
    public void serverErrorsDuringReserveOrVerifyEndThePurchase() throws Exception {
        BillingClient.setLoggedIn(true);
        BillingClient.setPaying(true);
        // Listed for the app but registered for another market: the reservation is refused.
        server.addItem("1001", "Demo", "GG", 1000125L, "Gem GG", "gem_gg", true);
        BillingClient.addProduct("gem_gg", "500");
        // The refusal comes before any store activity, so no activity result is needed. The code
        // is 107, the message carries the server's error code in parentheses, and no payment is
        // recorded.
        Purchase refused = await(purchase("1000125"));
        assertEquals(107, refused.result.getCode());
        assertTrue(refused.result.getMessage(), refused.result.getMessage().contains("(" + IapServerStub.UNKNOWN_ITEM + ":"));
        assertTrue(server.payments().isEmpty());

        // The reservation is closed on the server while the user is in the store: verification fails.
        AtomicReference<Purchase> done = purchase("1000123");
        int requestCode = startedStoreActivity(BillingClient.ACTION_PURCHASE);
        // The payment's status is changed on the server while the store activity is still open,
        // before the result is fed back.
        server.payments().get(0).status = "USER_CLOSE";
        store.onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(110, await(done).result.getCode());
        // Failed verification leaves the store purchase unconsumed.
        assertEquals(1, BillingClient.ownedPurchases().size());
    }

    @Test
    public void failedConsumeKeepsTheRecordUntilIncompletePurchasesAreReprocessed() {
        BillingClient.setLoggedIn(true);
        BillingClient.setPaying(true);
        AtomicReference<Purchase> done = purchase("1000123");
        store.onActivityResult(startedStoreActivity(BillingClient.ACTION_PURCHASE), Activity.RESULT_OK, new Intent());
        // The store becomes unavailable after the result but before the await, so verification
        // passes and the consume step fails with code 111.
        BillingClient.setAvailable(false);
        assertEquals(111, await(done).result.getCode());
        // The verified purchase is kept in the database, and the server payment stays VERIFIED
        // rather than FINISH.
        assertEquals(1, storedPurchases().length());
        assertEquals("VERIFIED", server.payments().get(0).status);

        BillingClient.setAvailable(true);
        AtomicReference<List<PurchaseResult>> reprocessed = new AtomicReference<>();
        // Reprocessing for the same user consumes the purchase, finishes the payment and clears
        // the stored record.
        store.queryIncompletePurchases("user-1", (result, list) -> reprocessed.set(list));
        List<PurchaseResult> results = await(reprocessed);
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getResult().getCode());
        assertEquals(server.payments().get(0).paymentSeq, results.get(0).getPurchase().getProductSeq());
        assertEquals("FINISH", server.payments().get(0).status);
        assertTrue(BillingClient.ownedPurchases().isEmpty());
        assertNull(storedPurchases());

        // Another user's purchase in the store is left alone.
        BillingClient.setPaying(true);
        AtomicReference<Purchase> second = purchase("1000123");
        store.onActivityResult(startedStoreActivity(BillingClient.ACTION_PURCHASE), Activity.RESULT_OK, new Intent());
        BillingClient.setAvailable(false);
        await(second);
        BillingClient.setAvailable(true);
        AtomicReference<List<PurchaseResult>> other = new AtomicReference<>();
        // A purchase bought by user-1 is not reprocessed for user-2 and stays owned.
        store.queryIncompletePurchases("user-2", (result, list) -> other.set(list));
        assertTrue(await(other).isEmpty());
        assertEquals(1, BillingClient.ownedPurchases().size());
    }

    @Test
    public void aStorePurchaseWhosePayloadIsNotTheSdksIsLeftAlone() {
        BillingClient.setLoggedIn(true);
        BillingClient.setPaying(true);
        // Buys directly through BillingApi, with request code 102 and a payload the SDK did not
        // build, so no server payment exists for it.
        BillingApi billing = BillingApi.builder(activity).build();
        AtomicReference<OneStorePurchase> bought = new AtomicReference<>();
        billing.purchase(activity, PurchaseParams.builder().setProductId("gem_100").setProductType("inapp")
                .setDeveloperPayload("bought elsewhere").build(), 102, (result, purchase) -> bought.set(purchase));
        billing.onActivityResult(startedStoreActivity(BillingClient.ACTION_PURCHASE), Activity.RESULT_OK, new Intent());
        await(bought);

        AtomicReference<List<PurchaseResult>> reprocessed = new AtomicReference<>();
        store.queryIncompletePurchases("user-1", (result, list) -> reprocessed.set(list));
        // Reprocessing skips this purchase, does not consume it and creates no payment.
        assertTrue(await(reprocessed).isEmpty());
        assertEquals(1, BillingClient.ownedPurchases().size());
        assertTrue(server.payments().isEmpty());
    }
}
