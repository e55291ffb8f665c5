/*
 * Checks that GamebaseSystemInfo and login are unusable before Gamebase.initialize. After
 * initialize against a Gamebase stub, every accessor must be filled from the configuration, the
 * app's manifest, the device, the stub's launching answer and the preferences. Singleton state
 * carries over between steps, so the checks share one sequential test.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GamebaseServerStub;
import testsupport.Answer;

@RunWith(RobolectricTestRunner.class)
public class GamebaseSystemInfoTest {
    // Before initialize nothing is set, so the steps run in order in one test.
    @Test
    public void systemInfoIsSetByInitialize() throws Exception {
        GamebaseSystemInfo info = GamebaseSystemInfo.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // Before initialize, getAppId throws IllegalArgumentException whose message names
            // mAppId.
            info.getAppId();
            fail("an app id before initialize");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("mAppId"));
        }
        Answer<AuthToken> early = new Answer<>();
        // Login before initialize answers with code 1 instead of calling the server.
        Gamebase.login(activity, "guest", null, early);
        assertEquals(1, early.code());

        GamebaseServerStub server = new GamebaseServerStub().startAndWait();
        // The stub URL must be in the property before initialize.
        System.setProperty("pridalio.gamebase.server.url", server.url());
        GamebaseConfiguration configuration = GamebaseConfiguration.newBuilder("GB-APP", "2.3.4", "GG")
                .setZoneType("beta").setDisplayLanguageCode("ko").build();
        Answer<LaunchingInfo> init = new Answer<>();
        Gamebase.initialize(activity, configuration, init);
        // The CS info comes from the stub's launching answer.
        assertEquals("help@game.example", init.await().data.getCsInfo());
        assertTrue(Gamebase.isInitialized());

        assertEquals("GB-APP", info.getAppId());
        assertEquals("2.3.4", info.getAppVersion());
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(), info.getAppName());
        assertEquals(BuildConfig.SDK_VERSION, info.getSDKVersion());
        assertEquals("v1.1", info.getServerApiVersion());
        assertEquals("beta", info.getZoneType());
        // getServerUrl reads the property on every call. Once it is cleared, the default URL for
        // the beta zone is returned.
        assertEquals(server.url(), info.getServerUrl());
        System.clearProperty("pridalio.gamebase.server.url");
        assertEquals("wss://beta-gamebase-lh.cloud.pridalio.com:11443/lh", info.getServerUrl());
        assertEquals("GG", info.getStoreCode());
        assertSame(configuration, info.getConfiguration());
        assertEquals("AOS", info.getOsCode());
        assertNotNull(info.getOsVersion());
        assertNotNull(info.getDeviceModel());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no active network, the network name is null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(info.getNetworkName());
        assertEquals(2, info.getCountryCode().length());
        assertEquals("ko", info.getDisplayLanguageCode());
        // The display language comes from the configuration. The console language was never
        // configured, yet it reads en.
        assertEquals("en", info.getConsoleLanguageCode());

        // The device key and the guest UUID are made once and kept in the preferences.
        String deviceKey = info.getDeviceKey();
        // A second call returns the same value, so each key is made once and then read back from
        // the preferences.
        assertEquals(deviceKey, PreferencesUtil.getString("device_key", null));
        assertEquals(deviceKey, info.getDeviceKey());
        String guest = info.getGuestUUID();
        assertEquals(guest, PreferencesUtil.getString("guest_uuid", null));
        assertEquals(guest, info.getGuestUUID());
        server.stop();
    }
}
