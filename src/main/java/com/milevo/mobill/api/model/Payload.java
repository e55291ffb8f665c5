/*
 * Immutable value object pairing a payment sequence with a user session, stamped with its creation
 * time in milliseconds and optionally carrying price, price in micros and currency; toString
 * renders it as JSON through Gson.
 */
package com.milevo.mobill.api.model;

import com.google.gson.Gson;

public class Payload {
    private String paymentSeq;
    private long requestTime;
    private UserSession userSession;
    private String price;
    private long priceMicros;
    private String currency;

    private Payload() {
    }
    @SuppressWarnings("WeakerAccess")
    public Payload(String paymentSeq, UserSession userSession) {
        this.paymentSeq = paymentSeq;
        this.userSession = userSession;

        setRequestTime();
    }

    public Payload(String paymentSeq, String price, long priceMicros, String currency, UserSession userSession) {
        // Delegating here runs setRequestTime, so both public constructors stamp requestTime at
        // construction.
        this(paymentSeq, userSession);

        this.price = price;
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    private void setRequestTime() {
        this.requestTime = System.currentTimeMillis();
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        // A new Gson instance is built on each call; fields the two-argument constructor leaves
        // null are omitted by Gson's default settings, and priceMicros appears as 0.
        return gson.toJson(this, Payload.class);
    }

}
