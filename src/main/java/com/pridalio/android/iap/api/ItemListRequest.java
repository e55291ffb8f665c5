/*
 * GET request for the item list of one app, with the URL fixed in the constructor.
 */
package com.pridalio.android.iap.api;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;

class ItemListRequest extends BaseGetRequest {

    private final URL url;

    /**
     * appendPath encodes appSeq as one path segment. The query flag is inverted: usingOnly true
     * yields isAllItem=false, and false yields isAllItem=true. new URL throws
     * MalformedURLException when the base URL lacks a known protocol.
     */
    ItemListRequest(@NonNull String appSeq,
                    @NonNull Environment environment,
                    boolean usingOnly) throws MalformedURLException {

        // {url}/item/list/{appSeq}?isAllItem={isAllItem}
        Uri uri = Uri.parse(environment.getBaseUrl())
                .buildUpon()
                .appendPath("item")
                .appendPath("list")
                .appendPath(appSeq)
                .appendQueryParameter("isAllItem", String.valueOf(!usingOnly))
                .build();

        url = new URL(uri.toString());
    }

    @Override
    @NonNull
    public URL getUrl() {
        return url;
    }
}
