package com.pridalio.android.iap.onestore.billing.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

/**
 * Tells the user that the store app must be installed or updated before billing works.
 */
public class UpdateDialog {
    private UpdateDialog() {
    }

    @UiThread
    public static void show(@NonNull Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("The store app needs to be installed or updated.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
