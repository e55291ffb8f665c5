/*
 * Names the device's current network type by delegating to the IAP SDK's NetworkUtil; it has no
 * state and no instances.
 */
package com.pridalio.android.gamebase.base;

import android.content.Context;

import com.pridalio.android.iap.util.NetworkUtil;

/**
 * The device's network.
 */
public class NetworkManager {
    private NetworkManager() {
    }

    public static String getTypeName(Context context) {
        return NetworkUtil.getNetworkTypeName(context);
    }
}
