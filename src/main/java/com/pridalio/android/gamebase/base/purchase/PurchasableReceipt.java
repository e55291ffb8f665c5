package com.pridalio.android.gamebase.base.purchase;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * A purchase as the store and the IAP server report it.
 */
public class PurchasableReceipt extends ValueObject {
    /**
     * The payment's id is a string, while itemSeq is numeric.
     */
    public String paymentSeq;
    public long itemSeq;
    public String marketItemId;
    public float price;
    public String currency;
    public String purchaseToken;
}
