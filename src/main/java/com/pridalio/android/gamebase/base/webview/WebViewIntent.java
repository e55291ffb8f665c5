/*
 * Builds the Intent that WebViewActivity reads: each setter stores one extra under a key the
 * activity shares, so both sides must use the same constants. The protocol handler goes in as a
 * Parcelable and is rebuilt through its CREATOR on the other side.
 */
package com.pridalio.android.gamebase.base.webview;

import android.content.Context;
import android.content.Intent;

import com.pridalio.android.gamebase.base.web.WebProtocolHandler;

/**
 * Starts WebViewActivity on a URL (or HTML), with its title, controls and page protocols.
 */
public class WebViewIntent extends Intent {
    static final String EXTRA_URL = "url";
    static final String EXTRA_HTML = "html";
    static final String EXTRA_PAGE_TYPE_CODE = "pageTypeCode";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_BACK_BUTTON_VISIBLE = "backButtonVisible";
    static final String EXTRA_DEBUG = "debug";
    static final String EXTRA_PROTOCOL = "protocol";

    public WebViewIntent(Context context, Class<?> activityClass) {
        super(context, activityClass);
    }

    public void setWebProtocol(WebProtocolHandler handler) {
        putExtra(EXTRA_PROTOCOL, handler);
    }

    /**
     * A non-empty URL takes precedence over the HTML in the activity.
     */
    public void setUrl(String url) {
        putExtra(EXTRA_URL, url);
    }

    public void setHTML(String html) {
        putExtra(EXTRA_HTML, html);
    }

    public void setPageTypeCode(String pageTypeCode) {
        putExtra(EXTRA_PAGE_TYPE_CODE, pageTypeCode);
    }

    public void setBackButtonVisible(boolean visible) {
        // When unset, the activity shows the back button; an unset debug flag means off.
        putExtra(EXTRA_BACK_BUTTON_VISIBLE, visible);
    }

    public void setTitleText(String title) {
        putExtra(EXTRA_TITLE, title);
    }

    public void setIsDebugMode(boolean debug) {
        putExtra(EXTRA_DEBUG, debug);
    }
}
