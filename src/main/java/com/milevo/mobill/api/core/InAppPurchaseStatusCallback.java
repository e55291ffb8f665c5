package com.milevo.mobill.api.core;

import com.milevo.mobill.api.model.Payload;

/**
 * The steps of a purchase that a market handler hands back to InternalInAppPurchase.
 */
public interface InAppPurchaseStatusCallback {
    void onInitializeInappHelper();

    /**
     * Each needs-step asks InternalInAppPurchase to run that step; params carry the market's own
     * data.
     */
    void needsLaunchPurchaseFlow(Payload payload);

    void needsVerificationSignature(Payload payload, Object... params);

    void needsConsumePurchase(Payload payload, Object... params);

    void needsVerificationReceipt(Payload payload, Object... params);

    /**
     * paymentSeq names the local purchase log to remove.
     */
    void needsDeletePurchaseLog(String paymentSeq);
}
