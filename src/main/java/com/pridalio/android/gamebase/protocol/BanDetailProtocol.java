/*
 * Carries the ban page's twelve texts in a Bundle keyed by KEYS, and answers the page's request by
 * calling a named JavaScript function with them as one JSON object. The Bundle is the whole parcel
 * form, so the protocol survives the trip through the WebViewIntent. Every request is reported as
 * handled, so the WebView never loads the custom URL itself.
 */
package com.pridalio.android.gamebase.protocol;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.web.WebProtocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the ban page's gamebase://getBanInfo?callback=fn with javascript:fn({...}), the ban's texts and data.
 */
public class BanDetailProtocol implements WebProtocol {
    private static final String TAG = BanDetailProtocol.class.getSimpleName();
    /**
     * The order must match the constructor's text array, because the i-th argument is stored under
     * KEYS[i].
     */
    private static final String[] KEYS = {"title", "descriptionLabel", "userIdLabel", "userId", "reasonLabel", "reason",
        "dateLabel", "date", "csGuideMessage", "csLabel", "csUrl", "csInfo"};

    private final Bundle values = new Bundle();

    public BanDetailProtocol(String title, String descriptionLabel, String userIdLabel, String userId,
                             String reasonLabel, String reason, String dateLabel, String date,
                             String csGuideMessage, String csLabel, String csUrl, String csInfo) {
        String[] texts = {title, descriptionLabel, userIdLabel, userId, reasonLabel, reason, dateLabel, date,
            csGuideMessage, csLabel, csUrl, csInfo};
        for (int i = 0; i < KEYS.length; i++) {
            values.putString(KEYS[i], texts[i]);
        }
    }

    private BanDetailProtocol(Bundle bundle) {
        values.putAll(bundle);
    }

    @Override
    public boolean shouldHandleCustomScheme(Activity activity, WebView webView, String url) {
        String callback = Uri.parse(url).getQueryParameter("callback");
        // The name must match MaintenanceProtocol.CALLBACK_NAME's pattern before it is pasted into
        // a javascript: URL; a failing name is logged and nothing is called.
        if (TextUtils.isEmpty(callback) || !callback.matches(MaintenanceProtocol.CALLBACK_NAME)) {
            Logger.w(TAG, "Ban info callback parameter is empty or not a function name.");
            return true;
        }
        JSONObject banInfo = new JSONObject();
        try {
            for (String key : KEYS) {
                // A null constructor argument is sent as an empty string.
                banInfo.put(key, values.getString(key, ""));
            }
        } catch (JSONException e) {
            Logger.e(TAG, e.toString());
            return true;
        }
        // For callback fn this loads javascript:fn({"title":...,"csInfo":...}); JSONObject's text
        // form quotes and escapes the values.
        webView.loadUrl("javascript:" + callback + "(" + banInfo + ")");
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(values);
    }

    public static final Parcelable.Creator<BanDetailProtocol> CREATOR = new Parcelable.Creator<BanDetailProtocol>() {
        @Override
        public BanDetailProtocol[] newArray(int size) {
            return new BanDetailProtocol[size];
        }

        @Override
        public BanDetailProtocol createFromParcel(Parcel source) {
            return new BanDetailProtocol(source.readBundle(BanDetailProtocol.class.getClassLoader()));
        }
    };
}
