package com.pridalio.android.gamebase.base.web;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

/**
 * The protocols of a web page, by scheme and action (the URL's host); it travels in the WebViewIntent.
 */
public class WebProtocolHandler implements Parcelable {
    private final Bundle protocols;

    public WebProtocolHandler() {
        this(new Bundle());
    }

    private WebProtocolHandler(Bundle protocols) {
        this.protocols = protocols;
    }

    public void setProtocol(String scheme, String action, WebProtocol protocol) {
        protocols.putParcelable(scheme + "://" + action, protocol);
    }

    /** Hands a custom-scheme URL to its protocol; false when none is set for it. */
    public boolean shouldHandleCustomScheme(Activity activity, WebView webView, String url) {
        Uri uri = Uri.parse(url);
        WebProtocol protocol = protocols.getParcelable(uri.getScheme() + "://" + uri.getHost());
        return protocol != null && protocol.shouldHandleCustomScheme(activity, webView, url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(protocols);
    }

    public static final Parcelable.Creator<WebProtocolHandler> CREATOR = new Parcelable.Creator<WebProtocolHandler>() {
        @Override
        public WebProtocolHandler createFromParcel(Parcel source) {
            // Reads with this class's loader so the stored protocol classes can be recreated from
            // the Bundle.
            return new WebProtocolHandler(source.readBundle(WebProtocolHandler.class.getClassLoader()));
        }

        @Override
        public WebProtocolHandler[] newArray(int size) {
            return new WebProtocolHandler[size];
        }
    };
}
