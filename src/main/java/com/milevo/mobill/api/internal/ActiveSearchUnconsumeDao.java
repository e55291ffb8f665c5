package com.milevo.mobill.api.internal;

import com.milevo.mobill.api.model.ActiveSearchUnconsume;

import java.util.List;

/**
 * The per-user flag ("Y"/"N") that tells whether unconsumed purchases may be waiting on the server.
 */
interface ActiveSearchUnconsumeDao {
    void insert(long appId, String userId, String isActiveSearch);

    void update(long appId, String userId, String isActiveSearch);

    void insertOrUpdate(List<ActiveSearchUnconsume> purchaseLog);

    long insertOrUpdate(ActiveSearchUnconsume purchaseLog);

    /**
     * ActiveSearchUnconsumeDaoHelper takes null to mean the user has no row yet.
     */
    String getActiveYn(long appId, String userId);
}
