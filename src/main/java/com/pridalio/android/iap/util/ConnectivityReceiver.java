package com.pridalio.android.iap.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives the connectivity broadcast (registered through NetworkUtil) and hands on the active network.
 */
public abstract class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When getSystemService returns null, subclasses receive the same null as when there is no
        // network.
        onReceive(manager != null ? manager.getActiveNetworkInfo() : null);
    }

    /**
     * @param networkInfo the active network, or null when there is none
     */
    public abstract void onReceive(NetworkInfo networkInfo);
}
