package com.pridalio.android.gamebase.base.purchase;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.List;

/**
 * The outcome of finishing incomplete purchases again.
 */
public class PurchasableRetryTransactionResult extends ValueObject {
    /**
     * Either list is null when the JSON omits it.
     */
    public List<PurchasableReceipt> successList;
    public List<PurchasableReceipt> failList;
}
