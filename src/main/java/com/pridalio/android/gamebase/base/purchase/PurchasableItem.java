package com.pridalio.android.gamebase.base.purchase;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * An item that can be bought, from the store or the IAP console.
 */
public class PurchasableItem extends ValueObject {
    public long itemSeq;
    public String itemName;
    public String marketId;
    public String marketItemId;
    /**
     * price is a float; localizedPrice is the store's formatted text for display.
     */
    public float price;
    public String currency;
    public String localizedPrice;
    public String usingStatus;
    public String regYmdt;
    public String appName;
}
