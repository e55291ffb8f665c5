/*
 * Checks how the IAP SDK gets its settings, through the console catalogue query. The query fails
 * with 105 while the app id is missing or a required permission is denied. Once the checks pass,
 * app id, market, server phase and logging come from the application meta-data. An app id
 * registered in code then wins over the meta-data. The catalogue helper turns the callback into an
 * Answer and polls until it arrives.
 */
package com.pridalio.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.milevo.mobill.api.core.NEIAP;
import com.milevo.mobill.util.Logger;
import com.pridalio.android.iap.exception.InAppPurchaseException;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.MobillServerStub;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class MobillConfigurationTest {
    private final MobillServerStub server = new MobillServerStub();

    @After
    public void tearDown() {
        server.stop();
    }

    private static class Answer {
        /**
         * items holds the callback's list, and error holds its exception.
         */
        JSONArray items;
        InAppPurchaseException error;
    }

    private Answer catalogue(Activity activity) {
        // The callback sets the reference, and Looping.until polls it until it is no longer null.
        AtomicReference<Answer> answer = new AtomicReference<>();
        InAppPurchases.InAppPurchase.queryTCConsoleItems(activity, (items, e) -> {
            Answer a = new Answer();
            a.items = items;
            a.error = e;
            answer.set(a);
        });
        Looping.until(() -> answer.get() != null);
        return answer.get();
    }

    // The settings are process-wide, so the steps run in order in one test.
    @Test
    public void metaDataConfiguresTheSdkAfterTheChecksAndRegisteredValuesWin() throws Exception {
        server.start();
        System.setProperty("pridalio.mobill.server.url", server.url());
        // Each app id has its own item, so the marketItemId returned shows which id was used.
        server.addItem(2002, 1L, "From meta-data", "meta_item", true);
        server.addItem(1001, 2L, "Registered", "registered_item", true);
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");

        // No app id anywhere: the required key is missing.
        Answer missing = catalogue(activity);
        assertEquals(105, missing.error.getErrorCode());
        // The 105 message names the missing meta-data key.
        assertTrue(missing.error.getMessage(), missing.error.getMessage().contains("com.pridalio.iap.appId"));

        Bundle metaData = new Bundle();
        metaData.putInt("com.pridalio.iap.appId", 2002);
        metaData.putString("com.pridalio.iap.market", "TEST");
        metaData.putString("com.pridalio.iap.server", "BETA");
        metaData.putString("com.pridalio.iap.logVisible", "Y");
        // The meta-data goes into Robolectric's package info for the app, where the SDK reads its
        // application meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        // A required permission that is not granted fails too.
        shadowOf(app).denyPermissions("android.permission.INTERNET");
        Answer denied = catalogue(activity);
        assertEquals(105, denied.error.getErrorCode());
        assertTrue(denied.error.getMessage().contains("android.permission.INTERNET"));
        shadowOf(app).grantPermissions("android.permission.INTERNET");

        Answer fromMetaData = catalogue(activity);
        assertNull(fromMetaData.error);
        assertEquals("meta_item", fromMetaData.items.getJSONObject(0).getString("marketItemId"));
        assertEquals(2002L, InAppPurchases.getAppId());
        // The test expects server BETA to make isRelease true and logVisible Y to turn the Logger
        // on.
        assertTrue(InAppPurchases.isRelease());
        assertTrue(Logger.isEnable());

        // An app id registered in code overrides the meta-data's 2002.
        InAppPurchases.InAppPurchase.registerAppId(1001);
        Answer registered = catalogue(activity);
        assertEquals("registered_item", registered.items.getJSONObject(0).getString("marketItemId"));
        assertEquals(1001L, InAppPurchases.getAppId());
        // NEIAP.registerAppId changes the same value that InAppPurchases reports.
        NEIAP.registerAppId(2002);
        assertEquals(2002L, InAppPurchases.getAppId());
    }
}
