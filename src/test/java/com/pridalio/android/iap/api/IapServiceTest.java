/*
 * Tests IapService against a local stub IAP server: item listing, reserve then verify, listing and
 * consuming purchases, changing a payment's status, and how failures turn into ResultStatus codes.
 * The service is built for app "1001" on ONESTORE in the ALPHA zone and finds the server through a
 * system property, which tearDown clears so other tests do not inherit it. Blocking calls run on a
 * worker thread through offMain, async calls complete a CompletableFuture, and both wait at most
 * ten seconds. Later steps reuse the paymentSeq and tokens returned by earlier ones, so reserve
 * must come before verify, status change or consume.
 */
package com.pridalio.android.iap.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.IapServerStub;

@RunWith(RobolectricTestRunner.class)
public class IapServiceTest {
    private IapServerStub server;
    private IapService service;

    @Before
    public void setUp() throws Exception {
        server = new IapServerStub();
        server.start();
        System.setProperty("pridalio.iap.server.url", server.url());
        server.addItem("1001", "Demo", "ONESTORE", 1000123L, "Gem 100", "gem_100", true);
        server.addItem("1001", "Demo", "ONESTORE", 1000124L, "Old gem", "gem_old", false);
        service = new IapService.Builder().setAppSeq("1001").setStoreCode("ONESTORE").setServiceZone("ALPHA").build();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("pridalio.iap.server.url");
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        // Runs the call on a new single-thread executor so blocking service calls leave the test
        // thread; get throws TimeoutException after ten seconds and wraps the call's own exception
        // in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get(10, TimeUnit.SECONDS);
    }

    private ReservationResult reserve(String itemId) throws Exception {
        return offMain(() -> service.getProductDetail(ReserveParams.newBuilder()
                .setItemId(itemId).setUserId("user-1").setCountryCode("KR").build()));
    }

    private PurchaseInfo verify(ReservationResult reservation) throws Exception {
        CompletableFuture<PurchaseInfo> done = new CompletableFuture<>();
        // Verifies with a fixed receipt and signature at price "1200" KRW; the callback completes
        // with null on failure, so a null PurchaseInfo means the server refused.
        service.verifyPurchaseAsync(PurchaseVerifyData.builder().setAppSeq("1001")
                .setPaymentSeq(reservation.getPaymentSeq()).setReceipt(new JSONObject().put("orderId", "O-1"))
                .setSignature("sig").setPrice("1200").setCurrency("KRW").setUserKey("user-1").build(),
                (status, info) -> done.complete(status.isSuccess() ? info : null));
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void itemListSendsTheUsingOnlyFlag() throws Exception {
        // The plain call lists only in-use items; passing false to getProductsAsyncWithFlag lists
        // both, 2 in all.
        List<ItemInfo> inUse = offMain(service::getProducts);
        assertEquals(1, inUse.size());
        assertEquals("gem_100", inUse.get(0).getMarketItemId());
        assertEquals("1000123", inUse.get(0).getItemSeq());

        CompletableFuture<List<ItemInfo>> all = new CompletableFuture<>();
        service.getProductsAsyncWithFlag((status, items) -> all.complete(items), false);
        assertEquals(2, all.get(10, TimeUnit.SECONDS).size());
    }

    @Test
    public void reserveThenVerifyGivesAPurchaseToken() throws Exception {
        ReservationResult reservation = reserve("gem_100");
        assertEquals("1000123", reservation.getItemSeq());
        // The reservation carries the access token the stub stored for that payment, which the
        // status change test needs.
        assertEquals(server.payment(reservation.getPaymentSeq()).accessToken, reservation.getAccessToken());

        PurchaseInfo purchase = verify(reservation);
        assertEquals(reservation.getPaymentSeq(), purchase.getPaymentSeq());
        assertEquals("1200", purchase.getPrice());
        assertEquals(server.payment(reservation.getPaymentSeq()).purchaseToken, purchase.getPurchaseToken());
    }

    @Test
    public void verifiedPurchasesAreListedUntilConsumed() throws Exception {
        PurchaseInfo purchase = verify(reserve("gem_100"));
        CompletableFuture<List<PurchaseInfo>> listed = new CompletableFuture<>();
        service.getPurchasesAsync("user-1", (status, purchases) -> listed.complete(purchases));
        assertEquals(purchase.getPurchaseToken(), listed.get(10, TimeUnit.SECONDS).get(0).getPurchaseToken());

        CompletableFuture<ResultStatus> consumed = new CompletableFuture<>();
        service.consumePurchaseAsync(purchase, consumed::complete);
        assertTrue(consumed.get(10, TimeUnit.SECONDS).isSuccess());
        // Once consumed, the purchase no longer appears in the user's list.
        assertTrue(offMain(() -> service.getPurchases("user-1")).isEmpty());

        // The consume endpoint's own envelope carries the failure of a second consume.
        try {
            offMain(() -> {
                service.consumePurchase(purchase);
                return null;
            });
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            // The blocking consume throws IapException, which the Future wraps; its status code
            // comes from the consume endpoint's reply.
            assertEquals(IapServerStub.UNKNOWN_PAYMENT, ((IapException) e.getCause()).getStatus().getCode());
        }
    }

    @Test
    public void paymentStatusChangeNeedsTheAccessToken() throws Exception {
        ReservationResult reservation = reserve("gem_100");
        CompletableFuture<ResultStatus> wrong = new CompletableFuture<>();
        service.changePaymentStatusAsync(PaymentStatus.builder().setPaymentSeq(reservation.getPaymentSeq())
                .setPurchaseStatus("USER_CLOSE").setAccessToken("forged").build(), wrong::complete);
        // A token that does not match the reservation gets the stub's NOT_ALLOWED code.
        assertEquals(IapServerStub.NOT_ALLOWED, wrong.get(10, TimeUnit.SECONDS).getCode());

        CompletableFuture<ResultStatus> right = new CompletableFuture<>();
        service.changePaymentStatusAsync(PaymentStatus.builder().setPaymentSeq(reservation.getPaymentSeq())
                .setPurchaseStatus("USER_CLOSE").setAccessToken(reservation.getAccessToken()).build(), right::complete);
        assertTrue(right.get(10, TimeUnit.SECONDS).isSuccess());
        assertEquals("USER_CLOSE", server.payment(reservation.getPaymentSeq()).status);
        // After USER_CLOSE the payment can no longer be verified, so verify returns null.
        assertNull(verify(reservation));
    }

    private int asyncReserveCode() throws Exception {
        CompletableFuture<ResultStatus> done = new CompletableFuture<>();
        // gem_none is not registered, so the stub answers with its UNKNOWN_ITEM code.
        service.getProductDetailAsync(ReserveParams.newBuilder().setItemId("gem_none").setUserId("u")
                .setCountryCode("KR").build(), (status, reservation) -> done.complete(status));
        return done.get(10, TimeUnit.SECONDS).getCode();
    }

    @Test
    public void errorsCarryTheServerCodeTheHttpStatusOrALocalCode() throws Exception {
        assertEquals(IapServerStub.UNKNOWN_ITEM, asyncReserveCode());

        System.setProperty("pridalio.iap.server.url", server.url() + "/elsewhere");
        // A wrong base path makes the stub answer 404, and that HTTP status becomes the code.
        assertEquals(404, asyncReserveCode());

        HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notJson.createContext("/", exchange -> {
            // Length 6 is the byte count of "<html>", a 200 reply that is not JSON.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        notJson.start();
        System.setProperty("pridalio.iap.server.url", "http://127.0.0.1:" + notJson.getAddress().getPort());
        // The non-JSON body maps to MALFORMED_URL_ERROR_CODE; once that server stops, the failed
        // connection maps to IO_ERROR_CODE.
        assertEquals(ResultStatus.MALFORMED_URL_ERROR_CODE, asyncReserveCode());
        notJson.stop(0);
        assertEquals(ResultStatus.IO_ERROR_CODE, asyncReserveCode());
    }
}
