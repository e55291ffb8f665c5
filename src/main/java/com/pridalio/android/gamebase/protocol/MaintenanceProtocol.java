/*
 * Answers the maintenance page's request for details by calling back into the page with
 * JavaScript. shouldHandleCustomScheme reads a callback name from the request URL and checks it
 * against CALLBACK_NAME. It then escapes the messages and loads a javascript: URL calling that
 * function with the message, the local begin and end times and the detail text. The class is
 * Parcelable so it can travel in an Intent: writeToParcel packs every field into one Bundle and
 * CREATOR rebuilds it from the same keys.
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class MaintenanceProtocol implements WebProtocol {

    public static final String SCHEME = "gamebase";
    public static final String ACTION = "getMaintenanceInfo";
    
    /**
     * Keys shared by writeToParcel and CREATOR; renaming one on only one side loses that field
     * after a parcel round trip.
     */
    private static final String MESSAGE_KEY = "message";
    private static final String DETAIL_MESSAGE_KEY = "detail_message";
    private static final String BEGIN_DATE_KEY = "begin_date";
    private static final String END_DATE_KEY = "end_date";
    private static final String TIME_ZONE_KEY = "time_zone";
    private static final String LOCAL_BEGIN_DATE_KEY = "local_begin_date";
    private static final String LOCAL_END_DATE_KEY = "local_end_date";
    private static final String PAGE_TYPE_CODE_KEY = "page_type_code";
    /** The page's callback: a JavaScript function name, dotted names allowed, and nothing else. */
    static final String CALLBACK_NAME = "[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*";
    
    private final String mMessage;
    private final String mDetailMessage;
    private final String mBeginDate;
    private final String mEndDate;
    private final String mTimeZone;
    private final String mLocalBeginDate;
    private final String mLocalEndDate;
    private final String mPageTypeCode;
    
    public MaintenanceProtocol(String message, String detailMessage, String beginDate, String endDate, String timeZone, String localBeginDate, String localEndDate, String pageTypeCode) {
        mMessage = message;
        mDetailMessage = detailMessage;
        mBeginDate = beginDate;
        mEndDate = endDate;
        mTimeZone = timeZone;
        mLocalBeginDate = localBeginDate;
        mLocalEndDate = localEndDate;
        mPageTypeCode = pageTypeCode;
    }
    
    @Override
    public boolean shouldHandleCustomScheme(Activity activity, WebView webView, String url) {
        Uri uri = Uri.parse(url);
        String callback = uri.getQueryParameter("callback");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        long lLocalBeginDate = Long.parseLong(mLocalBeginDate);
        long lLocalEndDate = Long.parseLong(mLocalEndDate);
        dateFormat.format(new Date(lLocalBeginDate));
        dateFormat.format(new Date(lLocalEndDate));

        // Only a plain or dotted function name passes, so parentheses, quotes or spaces from the
        // URL never reach the script.
        if (!TextUtils.isEmpty(callback) && callback.matches(CALLBACK_NAME)) {
            // Backslashes are doubled first, then newlines become <br/> and quotes become &quot;,
            // so the detail text cannot close its string literal.
            String maintenanceDetail = mDetailMessage == null ? ""
                    : mDetailMessage.replace("\\", "\\\\").replace("\n", "<br/>").replace("\"", "&quot;");
            // Escape the message so it stays inside its JavaScript string literal
            String escapedMessage = mMessage == null ? null
                    : mMessage.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");

            // Example: message say "hi" becomes say \"hi\"; the two dates go in as bare numbers,
            // not strings.
            String javaScript = "javascript:" + callback + "(" +
                    "\"" + escapedMessage + "\", " +
                    lLocalBeginDate + ", " +
                    lLocalEndDate + ", " +
                    "\"" + maintenanceDetail + "\"" +
                    ")";

            Logger.d("ContentValues", "call " + javaScript);
            webView.loadUrl(javaScript);
        } else {
            Logger.w("ContentValues", "Maintenance callback parameter is empty or not a function name.");
        }

        return true;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(MESSAGE_KEY, mMessage);
        bundle.putString(DETAIL_MESSAGE_KEY, mDetailMessage);
        bundle.putString(BEGIN_DATE_KEY, mBeginDate);
        bundle.putString(END_DATE_KEY, mEndDate);
        bundle.putString(TIME_ZONE_KEY, mTimeZone);
        bundle.putString(LOCAL_BEGIN_DATE_KEY, mLocalBeginDate);
        bundle.putString(LOCAL_END_DATE_KEY, mLocalEndDate);
        bundle.putString(PAGE_TYPE_CODE_KEY, mPageTypeCode);
        
        dest.writeBundle(bundle);
    }

    /**
     * Reads the Bundle with this class's loader and passes the values to the constructor in field
     * order.
     */
    public static Parcelable.Creator<MaintenanceProtocol> CREATOR = new Parcelable.Creator<MaintenanceProtocol>() {
        
        @Override
        public MaintenanceProtocol[] newArray(int size) {
            return new MaintenanceProtocol[size];
        }
        
        @Override
        public MaintenanceProtocol createFromParcel(Parcel source) {
            Bundle bundle = source.readBundle(MaintenanceProtocol.class.getClassLoader());
            return new MaintenanceProtocol(bundle.getString(MESSAGE_KEY), bundle.getString(DETAIL_MESSAGE_KEY), bundle.getString(BEGIN_DATE_KEY), bundle.getString(END_DATE_KEY), bundle.getString(TIME_ZONE_KEY), bundle.getString(LOCAL_BEGIN_DATE_KEY), bundle.getString(LOCAL_END_DATE_KEY), bundle.getString(PAGE_TYPE_CODE_KEY));
        }
    };
    
}
