package com.milevo.mobill.api.internal;

/**
 * Sets a user's active-search flag: "Y" after a purchase, "N" once the server lists none unfinished.
 */
public class ActiveSearchUnconsumeDaoHelper {
    private final ActiveSearchUnconsumeDao dao;

    ActiveSearchUnconsumeDaoHelper(ActiveSearchUnconsumeDao dao) {
        this.dao = dao;
    }

    public void updateActive(long appId, String userId) {
        set(appId, userId, "Y");
    }

    public void updateNonActive(long appId, String userId) {
        set(appId, userId, "N");
    }

    private void set(long appId, String userId, String activeYn) {
        // A null flag means no row yet, so the first call for an app and user inserts and later
        // calls update.
        if (dao.getActiveYn(appId, userId) == null) {
            dao.insert(appId, userId, activeYn);
        } else {
            dao.update(appId, userId, activeYn);
        }
    }
}
