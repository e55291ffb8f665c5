/*
 * Opens a web page that shows the details of a user's ban and reports back when that page closes.
 * show picks the page URL: a string from the app's manifest meta-data, or the bundled asset page
 * if none is set. showDetailWebView then formats the ban period, packs localized labels and the
 * BanInfo fields into a BanDetailProtocol, and starts WebViewActivity for a result. The host
 * activity must forward its onActivityResult here. A matching request code triggers onClosed,
 * which calls the stored listener once and clears it, so that listener is the only state carried
 * from show to the close.
 */
package com.pridalio.android.gamebase.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.ui.DisplayLanguage;
import com.pridalio.android.gamebase.base.web.WebProtocolHandler;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;
import com.pridalio.android.gamebase.base.webview.WebViewIntent;
import com.pridalio.android.gamebase.protocol.BanDetailProtocol;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class BanDetailPage {
    private static final String TAG = BanDetailPage.class.getSimpleName();

    private static final String DEFAULT_DETAIL_URL = "file:///android_asset/www/ban/gamebase-banInfo.html";
    private static final String META_DATA_URL_KEY  = "com.gamebase.ban.detail.url";
    /**
     * Passed to startActivityForResult and matched again in onActivityResult, so results of other
     * activities started by the same host are ignored.
     */
    private static final int ACTIVITY_REQUEST_CODE  = 38293;

    private OnCloseListener mCloseListener;

    /**
     * The listener is stored first. A second show before the first page closes replaces the
     * earlier listener, and only the latest one is notified. A null listener is allowed, and
     * onClosed then does nothing.
     */
    public void show(@NonNull Activity activity, @NonNull final BanInfo banInfo, @Nullable OnCloseListener closeListener) {
        Logger.d(TAG, "show()");

        mCloseListener = closeListener;

        String url = DEFAULT_DETAIL_URL;
        MetaData metaData = new MetaData(activity);
        // hasData is false when the key is absent, the value is empty, or the manifest could not
        // be read, and the bundled asset URL is then kept.
        if (metaData.hasData()) {
            url = metaData.getUrl();
        }

        showDetailWebView(activity, url, banInfo);
    }

    private void showDetailWebView(@NonNull Activity activity, @NonNull String url, @NonNull final BanInfo banInfo) {
        Logger.d(TAG, "showDetailWebView(" + url + ")");

        // Stays empty for any banType other than TEMPORARY or PERMANENT (compared ignoring case),
        // so the page then gets an empty period.
        String banDate = "";
        if (banInfo.banType.equalsIgnoreCase("TEMPORARY")) {
            // The period is shown in the device's default time zone, with beginDate and endDate
            // read as epoch milliseconds.
            TimeZone currentTimeZone = Calendar.getInstance().getTimeZone();
            Logger.v(TAG, "currentTimeZone : " + currentTimeZone.getDisplayName());

            Calendar beginDate = Calendar.getInstance(currentTimeZone);
            Calendar endDate = Calendar.getInstance(currentTimeZone);
            beginDate.setTimeInMillis(banInfo.beginDate);
            endDate.setTimeInMillis(banInfo.endDate);

            // Calendar.MONTH is zero-based, hence the +1, so a month field of 0 prints as "01".
            // Only the date part goes into banDate; hour and minute reach the log only.
            String beginDateString = String.format(Locale.getDefault(), "%04d-%02d-%02d", beginDate.get(Calendar.YEAR), beginDate.get(Calendar.MONTH) + 1, beginDate.get(Calendar.DAY_OF_MONTH));
            Logger.v(TAG, "Ban beginDate : " + beginDateString + String.format(Locale.getDefault(), ", %02d:%02d", beginDate.get(Calendar.HOUR_OF_DAY), beginDate.get(Calendar.MINUTE)));

            String endDateString = String.format(Locale.getDefault(), "%04d-%02d-%02d", endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH) + 1, endDate.get(Calendar.DAY_OF_MONTH));
            Logger.v(TAG, "Ban   endDate : " + endDateString + String.format(Locale.getDefault(), ", %02d:%02d", endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE)));

            // Joins the two dates as "begin ~ end", so a ban that starts and ends on the same day
            // shows that date twice.
            banDate = beginDateString + " ~ " + endDateString;
        } else if (banInfo.banType.equalsIgnoreCase("PERMANENT")) {
            banDate = DisplayLanguage.getLanguageSet().ban_permanent_label;
        }

        BanDetailProtocol detailData = new BanDetailProtocol(
                DisplayLanguage.getLanguageSet().ban_detailpage_title,
                DisplayLanguage.getLanguageSet().ban_description_label,
                DisplayLanguage.getLanguageSet().ban_user_id_label, banInfo.userId,
                DisplayLanguage.getLanguageSet().ban_reason_label, banInfo.message,
                DisplayLanguage.getLanguageSet().ban_date_label, banDate,
                DisplayLanguage.getLanguageSet().ban_detailpage_cs_guide_message,
                DisplayLanguage.getLanguageSet().ban_cs_label, banInfo.csUrl, banInfo.csInfo);

        WebProtocolHandler protocolHandler = new WebProtocolHandler();
        // The payload is handed to the handler under the names gamebase and getBanInfo, and the
        // handler is then attached to the intent.
        protocolHandler.setProtocol("gamebase", "getBanInfo", detailData);

        WebViewIntent intent = new WebViewIntent(activity, WebViewActivity.class);
        intent.setWebProtocol(protocolHandler);
        intent.setUrl(url);
        intent.setBackButtonVisible(false);
        intent.setTitleText(DisplayLanguage.getLanguageSet().ban_title);
        intent.setIsDebugMode(Gamebase.isDebugMode());
        activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
    }

    /**
     * Every result code, including RESULT_CANCELED, counts as a close, and data is only logged.
     * Other request codes fall through untouched, so the host can forward all of its results here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE:
                Logger.d(TAG, "onActivityResult(RequestCode: " + requestCode + ", ResultCode: " + resultCode + ", data: " + data + ")");
                onClosed();
                break;
            default:
                break;
        }
    }

    private void onClosed() {
        Logger.d(TAG, "onClosed");
        // Clearing the listener after the call turns a repeated result for the same request code
        // into a no-op rather than a second notification.
        if (mCloseListener != null) {
            mCloseListener.onClose();
            mCloseListener = null;
        }
    }

    /**
     * Reads the string under META_DATA_URL_KEY from the application's manifest meta-data once, at
     * construction. If the package lookup fails, the stack trace is printed and mUrl stays null.
     * mUrl also stays null when there is no meta-data bundle or no such key.
     */
    private class MetaData {
        private String mUrl;

        public MetaData(Context context) {
            try {
                PackageManager packageManager = context.getPackageManager();
                if (null != packageManager) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle metaData = applicationInfo.metaData;

                    if (null != metaData) {
                        mUrl = metaData.getString(META_DATA_URL_KEY);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        public boolean hasData() {
            return !TextUtils.isEmpty(mUrl);
        }

        public String getUrl() {
            return mUrl;
        }
    }

    public interface OnCloseListener {
        void onClose();
    }
}
