/*
 * Shows a banned account's detail page through one BanDetailPage that lives as long as this
 * object, and forwards the host activity's results to that page.
 */
package com.pridalio.android.gamebase.auth.ui;

import android.app.Activity;
import android.content.Intent;

import com.pridalio.android.gamebase.auth.data.BanInfo;

/**
 * The popups of the authentication: the ban detail page of a banned account.
 */
public class AuthSystemPopup {
    private final BanDetailPage banDetailPage = new BanDetailPage();

    public void showBanPopup(Activity activity, BanInfo banInfo, final OnCloseListener listener) {
        // A null listener passes no close callback; otherwise the method reference adapts it to
        // the page's own callback type.
        banDetailPage.show(activity, banInfo, listener == null ? null : listener::onClose);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        banDetailPage.onActivityResult(requestCode, resultCode, data);
    }

    public interface OnCloseListener {
        void onClose();
    }
}
