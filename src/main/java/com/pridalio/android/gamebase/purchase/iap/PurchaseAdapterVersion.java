/*
 * Holds a build version string as a public constant.
 */
package com.pridalio.android.gamebase.purchase.iap;

public class PurchaseAdapterVersion {
    public static final String BUILD = "1.12.1";
}
