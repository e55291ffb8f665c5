package com.milevo.mobill.api.internal;

/**
 * Gives the purchase-log helper, backed by the SQLite log.
 */
public class PurchaseLogDaoHelperFactory {
    private PurchaseLogDaoHelperFactory() {
    }

    public static PurchaseLogDaoHelper createInstance() {
        // The helper is shared; each call replaces its DAO with a new one before returning it.
        PurchaseLogDaoHelper helper = PurchaseLogDaoHelper.getInstance();
        helper.setPurchaseLogDao(new PurchaseLogDaoImpl());
        return helper;
    }
}
