/*
 * Mutable payment record holding an app sequence, a payment sequence, item and market identifiers,
 * a float price, a currency and a PaymentStatus; setters fill it piecewise and toString emits it
 * as JSON through Gson.
 */
package com.milevo.mobill.api.model;

import com.google.gson.Gson;

@SuppressWarnings("WeakerAccess")
public class Payment {
    private long appSeq;
    private String paymentSeq;

    private String itemId;
    private float price;
    private String marketItemId;
    private String currency;
    private String marketAppId;
    private PaymentStatus status;

    /**
     * Leaves status null; only the appSeq constructor starts a payment at INIT.
     */
    public Payment() {
    }

    /**
     * Only appSeq and status are set here; every other field stays null or 0 until its setter
     * runs.
     */
    public Payment(long appSeq) {
        this.appSeq = appSeq;

        this.status = PaymentStatus.INIT;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getMarketAppId() {
        return marketAppId;
    }

    public void setMarketAppId(String marketAppId) {
        this.marketAppId = marketAppId;
    }

    public long getAppSeq() {
        return appSeq;
    }

    public void setAppSeq(long appSeq) {
        this.appSeq = appSeq;
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public void setPaymentSeq(String paymentSeq) {
        this.paymentSeq = paymentSeq;
    }

    public String getMarketItemId() {
        return marketItemId;
    }

    public void setMarketItemId(String marketItemId) {
        this.marketItemId = marketItemId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getPrice() {
        return price;
    }

    /**
     * Price is held as a float, unlike the string-plus-micros pair that Payload carries.
     */
    public void setPrice(float price) {
        this.price = price;
    }

    public void setStatus(PaymentStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this, Payment.class);
    }

    /**
     * Status values a payment can be set to; Gson writes the constant's name in toString.
     */
    public enum PaymentStatus {
        INIT, RESERVED, PURCHASED, CONSUMED, VERIFIED_SIGNATURE, VERIFIED_RECEIPT
    }
}
