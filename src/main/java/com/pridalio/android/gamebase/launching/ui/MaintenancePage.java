/*
 * Shows a maintenance notice in one of two ways and reports back when it closes. show() stores the
 * close listener and request code. It then either hands the maintenance URL to an external viewer
 * through ACTION_VIEW, or opens the in-app web view on a bundled page (or one named in the
 * manifest) with the maintenance details attached. Both launches use the same request code, so the
 * host activity must forward its onActivityResult here; a matching result calls the listener once.
 */
package com.pridalio.android.gamebase.launching.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.ui.DisplayLanguage;
import com.pridalio.android.gamebase.base.web.WebProtocolHandler;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;
import com.pridalio.android.gamebase.base.webview.WebViewIntent;
import com.pridalio.android.gamebase.launching.data.LaunchingMaintenanceInfo;
import com.pridalio.android.gamebase.protocol.MaintenanceProtocol;

final class MaintenancePage {
    
    private static final String TAG = MaintenancePage.class.getSimpleName();

    /**
     * Manifest meta-data key whose string value, when non-empty, replaces DEFAULT_DETAIL_URL for
     * the web-view page.
     */
    private static final String META_DATA_URL_KEY = "com.gamebase.maintenance.detail.url";
    private static final String DEFAULT_DETAIL_URL = "file:///android_asset/www/maintenance/gamebase-maintenance.html";

    /**
     * Set by each show() call and cleared once it fires, so one show() notifies at most once.
     */
    private OnCloseListener mCloseListener;
    /**
     * Request code from the latest show(); both launch paths pass it, and onActivityResult ignores
     * any other code.
     */
    private int mRequestCode;
    
    /**
     * Reads the detail-page URL from the application's manifest meta-data, once, at construction.
     */
    private class MetaData {

        private String mUrl;

        public MetaData(Context context) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle metaData = appInfo.metaData;
                    if (metaData != null) {
                        mUrl = metaData.getString(META_DATA_URL_KEY);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // On a failed package lookup mUrl stays null, so hasData() returns false and the
                // bundled page is used.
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

    /**
     * Precondition: the page type code is non-null, since equalsIgnoreCase is called on it.
     * Example: "url_param" matches regardless of case and goes external with the info's own URL;
     * any other code discards that URL.
     */
    public void show(@NonNull Activity activity, @NonNull String message, @NonNull LaunchingMaintenanceInfo maintenanceInfo, @Nullable OnCloseListener listener, int requestCode) {
        Logger.d(TAG, "show()");
        String url = maintenanceInfo.getUrl();
        Logger.i(TAG, "url: " + url);
        mCloseListener = listener;
        mRequestCode = requestCode;

        String pageTypeCode = maintenanceInfo.getPageTypeCode();
        if (pageTypeCode.equalsIgnoreCase("URL") || pageTypeCode.equalsIgnoreCase("URL_PARAM")) {
            showDetailExternalView(activity, url);
        } else {
            // Start from the bundled asset page and let a non-empty manifest value override it.
            url = DEFAULT_DETAIL_URL;

            MetaData metaData = new MetaData(activity);
            if (metaData.hasData()) {
                url = metaData.getUrl();
            }

            showDetailWebView(activity, message, url, maintenanceInfo);
        }
    }

    private void showDetailExternalView(@NonNull Activity activity, @NonNull String url) {
        Logger.d(TAG, "showDetailExternalView()");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivityForResult(intent, mRequestCode);
    }

    private void showDetailWebView(@NonNull Activity activity, @NonNull String message, @NonNull String url, @NonNull LaunchingMaintenanceInfo maintenanceInfo) {
        Logger.d(TAG, "showDetailWebView()");
        // Carries the caller's message plus the info's detail text, dates, time zone and local
        // dates; MaintenanceProtocol answers the page's getMaintenanceInfo request with them.
        MaintenanceProtocol protocol = new MaintenanceProtocol(message, maintenanceInfo.getMessage(), maintenanceInfo.getBeginDate(), maintenanceInfo.getEndDate(), maintenanceInfo.getTimezone(), maintenanceInfo.getLocalBeginDate(), maintenanceInfo.getLocalEndDate(), maintenanceInfo.getPageTypeCode());
        WebProtocolHandler webProtocolHandler = new WebProtocolHandler();
        webProtocolHandler.setProtocol(MaintenanceProtocol.SCHEME, MaintenanceProtocol.ACTION, protocol);

        String detailMessage = maintenanceInfo.getMessage();
        WebViewIntent webViewIntent = new WebViewIntent(activity, WebViewActivity.class);
        webViewIntent.setWebProtocol(webProtocolHandler);
        webViewIntent.setUrl(url);
        webViewIntent.setHTML(detailMessage);
        webViewIntent.setPageTypeCode(maintenanceInfo.getPageTypeCode());
        webViewIntent.setBackButtonVisible(false);
        webViewIntent.setTitleText(DisplayLanguage.getLanguageSet().launching_maintenance_title);
        webViewIntent.setIsDebugMode(Gamebase.isDebugMode());
        activity.startActivityForResult(webViewIntent, mRequestCode);
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes belong to other screens and are ignored.
        if (requestCode == mRequestCode) {
            Logger.d(TAG, "onActivityResult(RequestCode: " + requestCode + ", ResultCode: " + resultCode + ", data: "+ data +")");
            onClosed();
        }
    }

    private void onClosed() {
        Logger.d(TAG, "Closed popup");

        if (mCloseListener != null) {
            mCloseListener.onClose();
            // Cleared after the call so a later result with the same code does not notify again.
            mCloseListener = null;
        }
    }

    public interface OnCloseListener {
        void onClose();
    }
}
