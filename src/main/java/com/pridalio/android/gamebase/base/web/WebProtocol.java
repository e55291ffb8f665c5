package com.pridalio.android.gamebase.base.web;

import android.app.Activity;
import android.os.Parcelable;
import android.webkit.WebView;

/**
 * Answers a page's custom-scheme request (e.g. gamebase://getBanInfo?callback=fn), usually by loading
 * javascript: into the page. It travels to the web view inside the Intent.
 */
public interface WebProtocol extends Parcelable {
    /**
     * Return true when the URL was consumed, so the web view does not load it.
     */
    boolean shouldHandleCustomScheme(Activity activity, WebView webView, String url);
}
