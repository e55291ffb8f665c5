package com.milevo.mobill.api.google.model;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Part of the stand-in for the store's billing service on the device (see service/IabHelper): a product's
 * price, in micros, its currency, and the price as the store shows it.
 */
public class SkuDetails {
    private final long priceMicros;
    private final String currency;

    public SkuDetails(long priceMicros, String currency) {
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    /**
     * Built here from micros in Locale.US; the imitated class returns the store's own price text.
     */
    public String getPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(priceMicros / 1_000_000.0);
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }
}
