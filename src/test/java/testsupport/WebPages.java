package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.pridalio.android.gamebase.R;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Opens the web view a page start asked for, and plays the page's own request, as Android would. */
public final class WebPages {
    private WebPages() {
    }

    /** Builds the WebViewActivity that {@code host} started for a result. */
    public static WebViewActivity open(Activity host, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
    }

    public static WebView webView(Activity page) {
        return page.findViewById(R.id.webview);
    }

    /** The page asks for its data by loading a custom-scheme URL; returns the javascript: answer. */
    public static String ask(Activity page, String url) {
        WebView webView = webView(page);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Presses the page's close control and hands its result back to the host. */
    public static void close(Activity host, Activity page, int requestCode) {
        page.findViewById(R.id.close_button).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        shadowOf(host).receiveResult(new Intent(page, WebViewActivity.class), Activity.RESULT_OK, null);
    }
}
