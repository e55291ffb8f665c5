/*
 * Process-wide singleton that forwards purchase-log reads and writes to a PurchaseLogDao installed
 * through setPurchaseLogDao. The nested holder class creates the instance lazily and thread-safely
 * on the first getInstance call. The DAO must be set before any other method runs, or each
 * forwarding call throws NullPointerException.
 */
package com.milevo.mobill.api.internal;

import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;

import java.util.ArrayList;
import java.util.List;

public class PurchaseLogDaoHelper {


    private static final class PurchaseLogDaoHelperHolder {
        public static final PurchaseLogDaoHelper instance = new PurchaseLogDaoHelper();
    }

    public static PurchaseLogDaoHelper getInstance() {
        return PurchaseLogDaoHelperHolder.instance;
    }

    private PurchaseLogDao purchaseLogDao;

    /**
     * Package-private, so only code in this package can install the DAO that every other method
     * uses.
     */
    void setPurchaseLogDao(PurchaseLogDao dao) {
        this.purchaseLogDao = dao;
    }

    public boolean hasElements(String marketItemId, UserSession userSession) {
        return purchaseLogDao.hasElement(marketItemId, userSession);
    }

    public List<PurchaseLog> getAll(String marketItemId, UserSession userSession) {
        return purchaseLogDao.getAll(marketItemId, userSession);
    }

    public List<PurchaseLog> getAllByMarketItemId(String marketItemId) {
        return purchaseLogDao.getAllByMarketItemId(marketItemId);
    }

    public List<PurchaseLog> getListBy(PurchaseStatus status, UserSession userSession) {
        // Unlike the other lookups, a null from the DAO becomes an empty list here, so callers can
        // iterate without a null check.
        List<PurchaseLog> listBy = purchaseLogDao.getListBy(status, userSession);
        if( listBy == null ){
            return  new ArrayList<>();
        }
        return listBy;
    }

    public long insertOrUpdate(PurchaseLog purchaseLog) {
        return purchaseLogDao.insertOrUpdate(purchaseLog);
    }

    public void insertOrUpdate(List<PurchaseLog> purchaseLog) {
        purchaseLogDao.insertOrUpdate(purchaseLog);
    }

    public void update(String paymentSeq, PurchaseStatus status) {
        purchaseLogDao.update(paymentSeq, status);
    }

    public void delete(String paymentSeq) {
        purchaseLogDao.delete(paymentSeq);
    }

}
