package com.pridalio.android.gamebase.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.R;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import testsupport.WebPages;

@RunWith(RobolectricTestRunner.class)
public class BanPageTest {
    private final AuthSystemPopup popup = new AuthSystemPopup();
    private Activity activity;

    @Before
    public void setUp() {
        // The popup runs with system info initialized from the application, without
        // Gamebase.initialize.
        GamebaseSystemInfo.getInstance().initialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void banPageShowsTheBanAndClosingReachesTheListener() throws Exception {
        Calendar begin = Calendar.getInstance();
        begin.set(2026, Calendar.DECEMBER, 1, 9, 0);
        BanInfo ban = new BanInfo();
        ban.userId = "U7";
        ban.banType = "TEMPORARY";
        ban.beginDate = begin.getTimeInMillis();
        // The ban lasts 10 × 24 × 3600 × 1000 = 864,000,000 ms. The date field therefore shows two
        // days ten days apart, joined by " ~ ".
        ban.endDate = begin.getTimeInMillis() + 10L * 24 * 3600 * 1000;
        // The quotes in the message must come back unchanged in the reason field.
        ban.message = "Abusive \"chat\"";
        ban.csInfo = "help@game.example";
        ban.csUrl = "https://help.game.example";
        AtomicBoolean closed = new AtomicBoolean();
        popup.showBanPopup(activity, ban, () -> closed.set(true));

        WebViewActivity page = WebPages.open(activity, 38293);
        assertEquals("file:///android_asset/www/ban/gamebase-banInfo.html", shadowOf(WebPages.webView(page)).getLastLoadedUrl());
        assertEquals("Account suspended", ((TextView) page.findViewById(R.id.title_view)).getText().toString());
        // The ban page hides the back button.
        assertEquals(View.GONE, page.findViewById(R.id.back_button).getVisibility());

        String answer = WebPages.ask(page, "gamebase://getBanInfo?callback=showBanInfo");
        assertTrue(answer, answer.startsWith("javascript:showBanInfo({"));
        // The JSON argument is cut out between the opening "showBanInfo(" and the last character,
        // ")".
        JSONObject data = new JSONObject(answer.substring("javascript:showBanInfo(".length(), answer.length() - 1));
        assertEquals("U7", data.getString("userId"));
        assertEquals("Abusive \"chat\"", data.getString("reason"));
        assertEquals("2026-12-01 ~ 2026-12-11", data.getString("date"));
        assertEquals("https://help.game.example", data.getString("csUrl"));
        assertEquals("User ID", data.getString("userIdLabel"));

        assertFalse(closed.get());
        WebPages.close(activity, page, 38293);
        // Closing the page alone does not run the listener. The result has to be passed in with
        // the same request code, 38293.
        popup.onActivityResult(38293, Activity.RESULT_OK, null);
        assertTrue(closed.get());
    }

    @Test
    public void anEmptyBanOpensTheUrlOfTheMetaData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.gamebase.ban.detail.url", "https://ban.game.example/page");
        // This meta-data key gives the URL to load when the ban is empty, in place of the bundled
        // asset page. A null listener is accepted.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData =
                metaData;
        popup.showBanPopup(activity, new BanInfo(), null);
        WebViewActivity page = WebPages.open(activity, 38293);
        assertEquals("https://ban.game.example/page", shadowOf(WebPages.webView(page)).getLastLoadedUrl());
        String answer = WebPages.ask(page, "gamebase://getBanInfo?callback=f");
        // The callback here is named f, so the argument starts after the first '('. A ban without
        // dates gives an empty date.
        JSONObject data = new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.length() - 1));
        assertEquals("", data.getString("date"));
    }
}
