/*
 * Reads device facts: a device key from the mobill ApplicationUtils, the OS release and model from
 * Build, and SIM and network operator data from the TelephonyManager. Each call reads afresh and
 * nothing is cached.
 */
package com.pridalio.android.gamebase.base;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.milevo.mobill.util.ApplicationUtils;

/**
 * Facts of the device: its key, OS version, model, SIM and network operator.
 */
public class DeviceUtil {
    private DeviceUtil() {
    }

    public static String generateDeviceKeyUsingAndroidId(Context context) {
        return ApplicationUtils.getDeviceIdentifierId(context);
    }

    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Looks up the telephony service on every call; the three operator getters share this lookup.
     */
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getSimOperator(Context context) {
        return telephony(context).getSimOperator();
    }

    public static String getNetworkOperatorName(Context context) {
        return telephony(context).getNetworkOperatorName();
    }

    public static String getSimCountry(Context context) {
        return telephony(context).getSimCountryIso();
    }
}
