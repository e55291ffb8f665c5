package com.milevo.mobill.api.internal;

/**
 * Gives the active-search helper, backed by the SQLite table.
 */
public class ActiveSearchUnconsumeDaoHelperFactory {
    private ActiveSearchUnconsumeDaoHelperFactory() {
    }

    public static ActiveSearchUnconsumeDaoHelper createInstance() {
        // Each call gives a new helper over a new DAO.
        return new ActiveSearchUnconsumeDaoHelper(new ActiveSearchUnconsumeDaoImpl());
    }
}
