/*
 * Renders a page in a JavaScript-enabled WebView set up entirely from WebViewIntent extras: title,
 * back-button visibility, remote debugging, the protocol handler and a URL or HTML body. Loads
 * with http, https or file schemes proceed normally; other schemes go to the handler, whose answer
 * decides whether the load stops. Back steps through page history before closing.
 */
package com.pridalio.android.gamebase.base.webview;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pridalio.android.gamebase.R;
import com.pridalio.android.gamebase.base.web.WebProtocolHandler;

/**
 * Shows the page of a WebViewIntent (its URL, or else its HTML) under a title bar with back and close
 * controls; custom-scheme requests of the page go to the intent's protocols. Closing ends it with RESULT_OK.
 */
public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        // Null when the starter set no protocol; then every custom-scheme load is left to the
        // WebView.
        final WebProtocolHandler protocols = getIntent().getParcelableExtra(WebViewIntent.EXTRA_PROTOCOL);
        ((TextView) findViewById(R.id.title_view)).setText(getIntent().getStringExtra(WebViewIntent.EXTRA_TITLE));
        findViewById(R.id.back_button).setVisibility(
                getIntent().getBooleanExtra(WebViewIntent.EXTRA_BACK_BUTTON_VISIBLE, true) ? View.VISIBLE : View.GONE);
        findViewById(R.id.back_button).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.close_button).setOnClickListener(view -> close());

        // The flag is process-wide, so a debug intent enables inspection of every WebView in the
        // app until it is set false again.
        WebView.setWebContentsDebuggingEnabled(getIntent().getBooleanExtra(WebViewIntent.EXTRA_DEBUG, false));
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = Uri.parse(url).getScheme();
                if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)) {
                    return false;
                }
                // true stops the load; with no handler or no matching protocol, false lets the
                // WebView try the URL itself.
                return protocols != null && protocols.shouldHandleCustomScheme(WebViewActivity.this, view, url);
            }
        });

        String url = getIntent().getStringExtra(WebViewIntent.EXTRA_URL);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            // With no URL the HTML extra is loaded; a missing one shows the text "null".
            webView.loadData(String.valueOf(getIntent().getStringExtra(WebViewIntent.EXTRA_HTML)), "text/html", "UTF-8");
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            close();
        }
    }

    private void close() {
        setResult(RESULT_OK);
        finish();
    }
}
