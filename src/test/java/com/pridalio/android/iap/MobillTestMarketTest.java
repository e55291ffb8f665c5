/*
 * Runs the in-app purchase SDK end to end against the TEST market under Robolectric, with a local
 * stub billing server and a local error collector reached through system properties. Each test
 * registers app 1001, market TEST, phase ALPHA and user "user-1", starts a purchase, builds the
 * IAPActivity it asks for, presses OK on the confirm dialog, and loops the main looper until the
 * callback fills an AtomicReference. Results are checked in three places: the callback's JSON or
 * error, the payments and log lines the stub recorded, and rows read straight from the SDK's
 * SQLite database. The database path and the collector sit in static fields because each is set up
 * once per process and shared by all later tests.
 */
package com.pridalio.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milevo.mobill.api.core.IAPActivity;
import com.milevo.mobill.api.core.InAppServer;
import com.milevo.mobill.api.internal.RepositoryMaster;
import com.milevo.mobill.util.Logger;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.MobillServerStub;
import stubs.NeloCollectorStub;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class MobillTestMarketTest {
    /** The SDK opens its database once per process, in the data folder of the first test. */
    private static String mobillDb;
    /** NeloService, too, is set up once per process. */
    private static NeloCollectorStub collector;
    /**
     * A new stub per test, because JUnit builds a new instance for each test; it is started in
     * setUp and stopped in tearDown.
     */
    private final MobillServerStub server = new MobillServerStub();
    /**
     * A static shared instance, so registrations made by one test carry into the next; setUp
     * registers every value again, which also undoes the REAL phase set in settingsAreReadBack.
     */
    private final InAppPurchase iap = InAppPurchases.InAppPurchase;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Set on every test because each test has its own stub server and so its own URL.
        System.setProperty("pridalio.mobill.server.url", server.url());
        // Only the first test starts the collector and sets its URL; it is never stopped, so every
        // later test's errors go to the same collector and its records build up.
        if (collector == null) {
            collector = new NeloCollectorStub();
            collector.start();
            System.setProperty("pridalio.nelo.url", collector.url());
        }
        // Two items for app 1001: gem_100 is marked in use (true) and gem_old is not (false), so
        // queryItems returns one item and queryTCConsoleItems returns two.
        server.addItem(1001, 1000123L, "Gem 100", "gem_100", true);
        server.addItem(1001, 1000124L, "Old gem", "gem_old", false);
        iap.registerAppId(1001);
        iap.registerMarketId("TEST");
        iap.registerServerPhase(InAppServer.ALPHA);
        iap.registerUserId("user-1");
        // Both permissions are granted before any purchase call, since the SDK talks to the stub
        // server over the network.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Opened with the application context before the first database read, so the path recorded
        // below is the file the SDK writes to.
        RepositoryMaster.open(RuntimeEnvironment.getApplication());
        // Recorded only once: later tests get new data folders, but the SDK keeps the database it
        // opened in the first one, so the first path stays correct.
        if (mobillDb == null) {
            mobillDb = RuntimeEnvironment.getApplication().getDatabasePath("mobill.db").getPath();
        }
    }

    @After
    public void tearDown() {
        // Only the billing stub stops here; the collector stays up for the rest of the process.
        server.stop();
    }

    /**
     * Holds one callback's result; the AtomicReference stays null until the callback runs, which
     * is what await waits for.
     */
    private static class Answer {
        JSONObject purchase;
        InAppPurchaseException error;
    }

    /** Starts a purchase and builds the IAPActivity it asks for, as Android would. */
    private ActivityController<IAPActivity> startPurchase(AtomicReference<Answer> answer) {
        // The four-argument form, reserving 0.99 USD for item 1000123.
        iap.requestPurchase(activity, 1000123L, "USD", 0.99f, (purchase, e) -> {
            Answer a = new Answer();
            a.purchase = purchase;
            a.error = e;
            answer.set(a);
        });
        // requestPurchase only starts an intent, which Robolectric records instead of launching,
        // so the test builds the IAPActivity itself from that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IAPActivity.class, intent).setup();
    }

    /** Waits for the TEST market's confirm dialog and presses OK. */
    private static void confirm() {
        // Polled because the dialog appears only after the reservation answers, asynchronously.
        Looping.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reset so that the next confirm waits for a new dialog instead of clicking the old one
        // again.
        ShadowDialog.reset();
    }

    /**
     * Loops the main looper through Looping.until until the reference is set, then returns its
     * value.
     */
    private static <T> T await(AtomicReference<T> value) {
        Looping.until(() -> value.get() != null);
        return value.get();
    }

    /**
     * Each row becomes "paymentseq:status", so a payment 42 left consumed reads "42:CONSUMED"; an
     * empty list means no purchase is pending in the log.
     */
    private List<String> purchaseLog() {
        List<String> rows = new ArrayList<>();
        // A second, read-only connection to the SDK's database file; try-with-resources closes the
        // cursor and then the connection.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mobillDb, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("select paymentseq, status from purchase_log", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + ":" + cursor.getString(1));
            }
        }
        return rows;
    }

    private String activeSearchFlag() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mobillDb, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("select activeYn from active_search_unconsume where appId = 1001 and userId = ?",
                     new String[] {"user-1"})) {
            // Null when there is no row for app 1001 and user-1.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void settingsAreReadBack() {
        assertEquals(1001L, InAppPurchases.getAppId());
        assertEquals("1.5.0", InAppPurchases.getSdkVersion());
        // ALPHA was registered in setUp, so the SDK does not report a release build until REAL is
        // registered.
        assertEquals(false, InAppPurchases.isRelease());
        iap.registerServerPhase(InAppServer.REAL);
        assertEquals(true, InAppPurchases.isRelease());
        // setDebugMode switches the SDK Logger on and off.
        iap.setDebugMode(true);
        assertTrue(Logger.isEnable());
        iap.setDebugMode(false);
        assertEquals(false, Logger.isEnable());
    }

    @Test
    public void purchaseOnTheTestMarketIsReservedConfirmedAndVerified() throws Exception {
        AtomicReference<Answer> answer = new AtomicReference<>();
        ActivityController<IAPActivity> controller = startPurchase(answer);
        confirm();
        Answer result = await(answer);

        assertNull(result.error);
        // The first payment the stub recorded for this test, since each test gets a new stub.
        MobillServerStub.Payment payment = server.payments().get(0);
        assertEquals("COMPLETE", payment.status);
        assertEquals(payment.paymentSeq, result.purchase.getString("paymentSeq"));
        assertEquals(1000123L, result.purchase.getLong("itemSeq"));
        assertEquals("gem_100", result.purchase.getString("marketItemId"));
        assertEquals("receipt", payment.receipt);
        assertEquals("user-1", payment.userKey);
        // A fully verified purchase leaves no row behind in purchase_log.
        assertTrue(purchaseLog().isEmpty());
        assertEquals("Y", activeSearchFlag());
        // The IAPActivity finishes itself once the callback has run.
        assertTrue(controller.get().isFinishing());

        // The remote diagnostics: each step's log line reached the server, and errors go to the collector.
        assertTrue(server.logs().stream().anyMatch(log -> log.optString("body").contains("reservation start")
                && "user-1".equals(log.optString("userKey"))));
        // The %d pattern formats 7 into "failed 7", which is the message matched below.
        Logger.e(new IllegalStateException("boom"), "failed %d", 7);
        // Polled because errors reach the collector asynchronously.
        Looping.until(() -> collector.records().stream().anyMatch(r -> "failed 7".equals(r.optString("message"))));
        JSONObject error = collector.records().stream().filter(r -> "failed 7".equals(r.optString("message")))
                .findFirst().get();
        assertEquals("mobill-android", error.getString("project"));
        // The collector's userId field carries the market and app id in query-string form.
        assertTrue(error.getString("userId").contains("Market=TEST&AppId=1001"));
        assertTrue(error.getString("stackTrace").contains("boom"));

        // The three-argument form reserves at "N/A" 0.0; the TEST market charges 0.99 USD.
        AtomicReference<Answer> second = new AtomicReference<>();
        iap.requestPurchase(activity, 1000123L, (purchase, e) -> second.set(new Answer()));
        // The three-argument call also only starts an intent, so its activity is built from the
        // next one recorded.
        Robolectric.buildActivity(IAPActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        confirm();
        await(second);
        // Index 1 is this second payment; index 0 is the first purchase above.
        assertEquals("USD", server.payments().get(1).currency);
        assertEquals(0.99, server.payments().get(1).price, 1e-6);
    }

    @Test
    public void errorsReachTheCaller() throws Exception {
        // With an empty user id an IAPActivity is still started, but the callback gets error 101.
        iap.registerUserId("");
        AtomicReference<Answer> noUser = new AtomicReference<>();
        startPurchase(noUser);
        assertEquals(101, await(noUser).error.getErrorCode());

        iap.registerUserId("user-1");
        AtomicReference<Answer> closed = new AtomicReference<>();
        ActivityController<IAPActivity> controller = startPurchase(closed);
        // Waits until the reservation reached the server, then destroys the screen before any
        // confirm; the caller gets error 118.
        Looping.until(() -> !server.payments().isEmpty());
        controller.pause().stop().destroy();
        assertEquals(118, await(closed).error.getErrorCode());

        AtomicReference<Answer> unknown = new AtomicReference<>();
        // Item 999 is not registered in the stub, so the reservation fails with 107 and the
        // message carries the stub's UNKNOWN_ITEM code.
        iap.requestPurchase(activity, 999L, "USD", 1f, (purchase, e) -> {
            Answer a = new Answer();
            a.error = e;
            unknown.set(a);
        });
        Robolectric.buildActivity(IAPActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        InAppPurchaseException error = await(unknown).error;
        assertEquals(107, error.getErrorCode());
        assertTrue(error.getMessage(), error.getMessage().contains(String.valueOf(MobillServerStub.UNKNOWN_ITEM)));
    }

    /** The server cannot be reached when the receipt is verified: the log stays CONSUMED. */
    private String leaveUnverifiedPurchase() throws Exception {
        AtomicReference<Answer> first = new AtomicReference<>();
        startPurchase(first);
        // Waiting for the dialog means the reservation already reached the server; stopping it now
        // makes only the verify step after OK fail, with error 100.
        Looping.until(() -> ShadowDialog.getLatestDialog() != null);
        server.stop();
        confirm();
        assertEquals(100, await(first).error.getErrorCode());
        String paymentSeq = server.payments().get(0).paymentSeq;
        // The log keeps the single payment at CONSUMED, the state before verification.
        assertEquals(List.of(paymentSeq + ":CONSUMED"), purchaseLog());
        server.start();
        // Set again because a restarted stub may have a new URL.
        System.setProperty("pridalio.mobill.server.url", server.url());
        return paymentSeq;
    }

    @Test
    public void purchaseLogGoesPurchasedConsumedDeletedAndAnUnfinishedOneIsResumed() throws Exception {
        String paymentSeq = leaveUnverifiedPurchase();

        // The next purchase of that item finishes the logged one first.
        AtomicReference<Answer> resumed = new AtomicReference<>();
        // No confirm is needed: the pending logged purchase is verified and returned instead of a
        // new one being reserved.
        startPurchase(resumed);
        Answer result = await(resumed);
        assertNull(result.error);
        // The callback carries the earlier payment, which the stub now holds as COMPLETE, and the
        // log is empty.
        assertEquals(paymentSeq, result.purchase.getString("paymentSeq"));
        assertEquals("COMPLETE", server.payments().get(0).status);
        assertTrue(purchaseLog().isEmpty());
    }

    @Test
    public void processingIncompletePurchasesFinishesAnUnverifiedOne() throws Exception {
        String paymentSeq = leaveUnverifiedPurchase();

        AtomicReference<JSONObject> processed = new AtomicReference<>();
        iap.processesIncompletePurchases(activity, (result, e) -> processed.set(result));
        JSONObject result = await(processed);
        // The result holds a successList and a failList; the one logged purchase lands in
        // successList.
        assertEquals(0, result.getJSONArray("failList").length());
        JSONObject finished = result.getJSONArray("successList").getJSONObject(0);
        assertEquals(paymentSeq, finished.getString("paymentSeq"));
        assertEquals("gem_100", finished.getString("marketItemId"));
        assertEquals("COMPLETE", server.payments().get(0).status);
        assertTrue(purchaseLog().isEmpty());

        // With nothing logged, both lists are empty.
        AtomicReference<JSONObject> again = new AtomicReference<>();
        // A second run finds nothing in purchase_log to finish.
        iap.processesIncompletePurchases(activity, (list, e) -> again.set(list));
        assertEquals(0, await(again).getJSONArray("successList").length());
        assertEquals(0, again.get().getJSONArray("failList").length());
    }

    @Test
    public void incompletePurchasesAndCatalogueComeFromTheServer() throws Exception {
        AtomicReference<JSONArray> purchases = new AtomicReference<>();
        iap.queryPurchases(activity, (list, e) -> purchases.set(list));
        assertEquals(0, await(purchases).length());
        // The query sets the active-search flag for this app and user to "N".
        assertEquals("N", activeSearchFlag());

        AtomicReference<JSONArray> items = new AtomicReference<>();
        iap.queryTCConsoleItems(activity, (list, e) -> items.set(list));
        JSONArray catalogue = await(items);
        assertEquals(2, catalogue.length());
        // The catalogue lists both items, in use or not, with gem_old at index 1.
        assertEquals("gem_old", catalogue.getJSONObject(1).getString("marketItemId"));

        // The items in use, each at the TEST market's 0.99 USD.
        AtomicReference<JSONArray> details = new AtomicReference<>();
        iap.queryItems(activity, (list, e) -> details.set(list));
        JSONArray inUse = await(details);
        // Only gem_100 is in use, and its price and currency come from the TEST market, not from
        // the catalogue.
        assertEquals(1, inUse.length());
        assertEquals("gem_100", inUse.getJSONObject(0).getString("marketItemId"));
        assertEquals(1000123L, inUse.getJSONObject(0).getLong("itemSeq"));
        assertEquals(0.99, inUse.getJSONObject(0).getDouble("price"), 1e-6);
        assertEquals("USD", inUse.getJSONObject(0).getString("currency"));
    }
}
