package com.milevo.mobill.api.google.service;

import com.milevo.mobill.api.google.model.Purchase;
import com.milevo.mobill.api.google.model.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the store's billing service on the device (see IabHelper): what a store query
 * found, the user's owned purchases and the details of the products asked for.
 */
public class Inventory {
    private final List<Purchase> purchases;
    private final Map<String, SkuDetails> details;

    Inventory(List<Purchase> purchases, Map<String, SkuDetails> details) {
        this.purchases = purchases;
        this.details = details;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }
}
