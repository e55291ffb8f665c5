/*
 * Tests MaintenancePage.show. For page type DEFAULT it opens a WebViewActivity with the caller's
 * request code and loads the bundled asset page. That page answers getMaintenanceInfo with a
 * JavaScript call of the title, the local begin and end times and the escaped message. For URL
 * types it starts an ACTION_VIEW of the info's url for result instead. The close listener runs
 * when the page's result reaches onActivityResult.
 */
package com.pridalio.android.gamebase.launching.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;
import com.pridalio.android.gamebase.launching.data.LaunchingMaintenanceInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import testsupport.WebPages;

@RunWith(RobolectricTestRunner.class)
public class MaintenancePageTest {
    private final MaintenancePage maintenancePage = new MaintenancePage();
    private Activity activity;

    @Before
    public void setUp() {
        GamebaseSystemInfo.getInstance().initialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds the info through ValueObject.fromJson. The local dates are given as strings but are
     * answered as bare numbers.
     */
    private static LaunchingMaintenanceInfo info(String pageTypeCode) throws Exception {
        return ValueObject.fromJson(new JSONObject().put("pageTypeCode", pageTypeCode)
                .put("url", "https://status.game.example/now").put("message", "Upgrade\nof \"servers\"")
                .put("beginDate", "2026-12-12 10:00").put("endDate", "2026-12-12 12:00").put("timezone", "UTC")
                .put("localBeginDate", "1797069600000").put("localEndDate", "1797076800000").toString(),
                LaunchingMaintenanceInfo.class);
    }

    @Test
    public void builtInPageIsAnsweredWithTheMaintenanceAndClosingReachesTheListener() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        maintenancePage.show(activity, "Under maintenance", info("DEFAULT"), () -> closed.set(true), 77);
        WebViewActivity page = WebPages.open(activity, 77);
        assertEquals("file:///android_asset/www/maintenance/gamebase-maintenance.html",
                shadowOf(WebPages.webView(page)).getLastLoadedUrl());

        String answer = WebPages.ask(page, "gamebase://getMaintenanceInfo?callback=showMaintenanceInfo");
        // In the message, the newline becomes <br/> and double quotes become &quot;, and the whole
        // message is then wrapped in quotes like the title.
        assertEquals("javascript:showMaintenanceInfo(\"Under maintenance\", 1797069600000, 1797076800000, "
                + "\"Upgrade<br/>of &quot;servers&quot;\")", answer);

        WebPages.close(activity, page, 77);
        maintenancePage.onActivityResult(77, Activity.RESULT_OK, null);
        assertTrue(closed.get());
    }

    @Test
    public void aMaintenanceWithoutDetailIsAnsweredWithAnEmptyDetail() throws Exception {
        // Only the page type and local dates are set, so the missing message is answered as an
        // empty string.
        LaunchingMaintenanceInfo noDetail = ValueObject.fromJson(new JSONObject().put("pageTypeCode", "DEFAULT")
                .put("localBeginDate", "1797069600000").put("localEndDate", "1797076800000").toString(),
                LaunchingMaintenanceInfo.class);
        // A null listener is accepted.
        maintenancePage.show(activity, "Under maintenance", noDetail, null, 79);
        assertEquals("javascript:showMaintenanceInfo(\"Under maintenance\", 1797069600000, 1797076800000, \"\")",
                WebPages.ask(WebPages.open(activity, 79), "gamebase://getMaintenanceInfo?callback=showMaintenanceInfo"));
    }

    @Test
    public void urlPageTypesOpenTheBrowser() throws Exception {
        for (String type : new String[] {"URL", "URL_PARAM"}) {
            // Both URL types must start the info's url unchanged, with the request code 78 passed
            // to show.
            maintenancePage.show(activity, "Under maintenance", info(type), null, 78);
            // getNextStartedActivityForResult takes the intent off the queue, so each pass sees
            // the one its own show started.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
            assertEquals("https://status.game.example/now", started.intent.getDataString());
            assertEquals(78, started.requestCode);
        }
    }
}
