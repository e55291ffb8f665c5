/*
 * Rows are found by market item id, optionally narrowed by user session or status. A single row is
 * updated or deleted by its paymentSeq, and its status moves from PURCHASED to CONSUMED.
 */
package com.milevo.mobill.api.internal;

import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;

import java.util.List;

/**
 * The local log of purchases that are not finished yet.
 */
interface PurchaseLogDao {
    List<PurchaseLog> getAll(String marketItemId, UserSession userSession);

    List<PurchaseLog> getAllByMarketItemId(String marketItemId);

    List<PurchaseLog> getListBy(PurchaseStatus status, UserSession userSession);

    long insertOrUpdate(PurchaseLog purchaseLog);

    void insertOrUpdate(List<PurchaseLog> purchaseLogs);

    void delete(String paymentSeq);

    void update(String paymentSeq, PurchaseStatus status);

    boolean hasElement(String marketItemId, UserSession userSession);
}
