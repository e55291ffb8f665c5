/*
 * Record of one purchase: payment sequence, market item, receipt, signature, market, user session,
 * status and purchase time, plus an integer primary key. Two constructors take the market from the
 * InAppConfigurationManager singleton at construction time, while the third takes every field
 * explicitly and resolves the market from a string. The status drives isPurchased, isConsumed and
 * getStatusString, and toString renders the whole record as JSON.
 */
package com.milevo.mobill.api.model;

import com.google.gson.Gson;
import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.milevo.mobill.api.core.InAppMarket;

public class PurchaseLog {
    private int primaryKey;

    private String paymentSeq;

    private String marketItemId;

    private String receipt;
    private String signature;

    private InAppMarket market;

    private UserSession userSession;

    private PurchaseStatus status;
    private long purchaseTime;

    /**
     * Minimal form: marketItemId, receipt, signature and userSession stay null, while purchaseTime
     * and primaryKey stay 0.
     */
    public PurchaseLog(String paymentSeq, PurchaseStatus status) {
        this.market = InAppConfigurationManager.getInstance().getMarket();
        this.paymentSeq = paymentSeq;
        this.status = status;
    }

    public PurchaseLog(String paymentSeq, String marketItemId, UserSession userSession,
                       String receipt, String signature, PurchaseStatus status, long purchaseTime) {
        this.market = InAppConfigurationManager.getInstance().getMarket();
        this.paymentSeq = paymentSeq;
        this.marketItemId = marketItemId;
        this.userSession = userSession;
        this.receipt = receipt;
        this.signature = signature;
        this.status = status;
        this.purchaseTime = purchaseTime;
    }

    /**
     * This constructor does not consult the configuration manager; the market comes from
     * InAppMarket.getValue applied to the given string.
     */
    public PurchaseLog(int primaryKey, String paymentSeq, String receipt,
                       String signature, String market, String marketItemId,
                       UserSession userSession, PurchaseStatus status, long purchaseTime) {
        this.primaryKey = primaryKey;
        this.paymentSeq = paymentSeq;
        this.receipt = receipt;
        this.signature = signature;
        this.market = InAppMarket.getValue(market);
        this.marketItemId = marketItemId;
        this.userSession = userSession;
        this.status = status;
        this.purchaseTime = purchaseTime;
    }

    public boolean isPurchased() {
        // status must be non-null, otherwise equals throws NullPointerException; isConsumed has
        // the same precondition.
        return this.status.equals(PurchaseStatus.PURCHASED);
    }

    public String getStatusString() {
        String statusString;

        // Only CONSUMED and PURCHASED get a label; every other PurchaseStatus maps to "unknown
        // status", and a null status makes the switch throw NullPointerException.
        switch (status) {
            case CONSUMED:
                statusString = "PurchaseStatus.CONSUMED";
                break;
            case PURCHASED:
                statusString = "PurchaseStatus.PURCHASED";
                break;
            default:
                statusString = "unknown status";
        }
        return statusString;
    }

    public boolean isConsumed() {
        return this.status.equals(PurchaseStatus.CONSUMED);
    }



    public int getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public void setPaymentSeq(String paymentSeq) {
        this.paymentSeq = paymentSeq;
    }

    public String getReceipt() {
        return receipt;
    }
    public String getSignature() {
        return signature;
    }

    public InAppMarket getMarket() {
        return market;
    }

    public PurchaseStatus getStatus() {
        return status;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public String getMarketItemId() {
        return marketItemId;
    }

    public void setMarketItemId(String marketItemId) {
        this.marketItemId = marketItemId;
    }

    public void setStatus(PurchaseStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        // Uses the runtime class, so the nested market and userSession are serialized along with
        // the receipt and signature.
        return gson.toJson(this);
    }
}
