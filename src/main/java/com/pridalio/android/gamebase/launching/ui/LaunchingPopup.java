package com.pridalio.android.gamebase.launching.ui;

import android.app.Activity;
import android.content.Intent;

import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

/**
 * Shows the user what the launching info says when the game cannot be played as usual: a maintenance page.
 */
public class LaunchingPopup {
    /**
     * The page's result comes back to onActivityResult under this code.
     */
    private static final int MAINTENANCE_REQUEST_CODE = 38294;

    private final MaintenancePage maintenancePage = new MaintenancePage();

    /** Shows the maintenance of the launching info; the listener hears when it is closed. */
    public void showMaintenancePopup(Activity activity, LaunchingInfo launchingInfo, final OnCloseListener listener) {
        // The launching info must carry a status, or this throws NullPointerException; its message
        // goes to the page with the maintenance details.
        maintenancePage.show(activity, launchingInfo.getStatus().getMessage(), launchingInfo.getMaintenance(),
                listener == null ? null : listener::onClose, MAINTENANCE_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        maintenancePage.onActivityResult(requestCode, resultCode, data);
    }

    public interface OnCloseListener {
        void onClose();
    }
}
