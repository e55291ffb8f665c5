package com.milevo.mobill.api.model;

/**
 * States of a local purchase log: bought in the store, then consumed.
 */
public enum PurchaseStatus {
    /**
     * PurchaseLogDao.getListBy and update select and set logs by these states.
     */
    PURCHASED, CONSUMED
}
