/*
 * Follows one IapLogger pipeline from start to end, because initialize runs once per process. A
 * record logged with no reachable server is written as a .log file. After the stub server starts
 * and a connectivity broadcast is sent, it is delivered, checked field by field, and its file is
 * removed. Forty more records then go out in batches, and a non-200 reply drops a record. The
 * steps redirect the logger by rewriting the pridalio.log.server.url property, which tearDown
 * restores.
 */
package com.pridalio.android.iap.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.LogServerStub;

@RunWith(RobolectricTestRunner.class)
public class IapLoggerTest {
    private final LogServerStub server = new LogServerStub();
    /**
     * The property's value is captured when the test instance is built, before the test changes
     * it, so tearDown can put it back.
     */
    private final String logServerUrl = System.getProperty("pridalio.log.server.url");

    @After
    public void tearDown() {
        server.stop();
        System.setProperty("pridalio.log.server.url", logServerUrl);
    }

    /**
     * Polls at most 200 times at 50 ms, about 10 seconds, then asserts once more. It does not run
     * the main looper, unlike Looping.until.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int storedFiles(File folder) {
        // list returns null when the folder does not exist yet, which counts as 0 files.
        String[] names = folder.list((dir, name) -> name.endsWith(".log"));
        return names == null ? 0 : names.length;
    }

    /**
     * Returns the first received record whose body matches, or null when the server has none.
     */
    private JSONObject received(String body) {
        for (JSONObject record : server.records()) {
            if (record.optString("body").equals(body)) {
                return record;
            }
        }
        return null;
    }

    // IapLogger is initialized once per process, so the whole pipeline is followed in one run.
    @Test
    public void recordsWaitOnDiskWhileOfflineThenReachTheServerInBatches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port; the socket closes at the end of the try, so the URL names a
        // port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("pridalio.log.server.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        IapLogger.initialize(app);
        IapLogger.error("IAP", "PurchaseFlow", "offline", Collections.singletonMap("userId", "user-1"));

        File folder = new File(app.getFilesDir(), "toast/iap/log/YOUR_PROJECT_KEY");
        waitFor(() -> storedFiles(folder) == 1);

        server.start();
        System.setProperty("pridalio.log.server.url", server.url());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric's main looper is paused, so it is idled to let broadcast receivers handle
        // the connectivity intent.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> received("offline") != null);
        // The stored file must be gone once its record has reached the server.
        waitFor(() -> storedFiles(folder) == 0);

        JSONObject record = received("offline");
        assertEquals("ERROR", record.getString("logLevel"));
        assertEquals("IAP", record.getString("logType"));
        assertEquals("PurchaseFlow", record.getString("logSource"));
        assertEquals("user-1", record.getString("userId"));
        assertEquals("YOUR_PROJECT_KEY", record.getString("projectName"));
        assertEquals("1.5.0", record.getString("sdkVersion"));
        assertEquals(app.getPackageName(), record.getString("packageName"));
        assertTrue(record.has("sendTime") && record.has("lncBulkIndex") && record.has("transactionID"));

        for (int i = 0; i < 40; i++) {
            IapLogger.info("IAP", "Test", "online " + i, null);
        }
        // 41 is the one offline record plus the 40 sent here.
        waitFor(() -> server.records().size() == 41);
        List<Integer> sizes = server.batchSizes();
        for (int size : sizes) {
            assertTrue("batch of " + size, size <= 16);
        }
        // Every batch is capped at 16, and the 41 records arrive in 4 or more requests.
        assertTrue(sizes.size() >= 4);

        // A reply other than 200 drops the batch: it is neither stored nor sent again.
        System.setProperty("pridalio.log.server.url", server.url() + "/elsewhere");
        // The request count is taken first, so the wait below stops at exactly the refused
        // request.
        int before = server.requests();
        IapLogger.info("IAP", "Test", "refused", null);
        waitFor(() -> server.requests() == before + 1);
        // The address is restored before the next record, so "after" reaches the server while
        // "refused" stays absent.
        System.setProperty("pridalio.log.server.url", server.url());
        IapLogger.info("IAP", "Test", "after", null);
        waitFor(() -> received("after") != null);
        assertEquals(null, received("refused"));
        assertEquals(0, storedFiles(folder));
    }
}
