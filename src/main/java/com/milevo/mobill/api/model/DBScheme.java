package com.milevo.mobill.api.model;

/**
 * Tables and columns of the local database: each with its name and SQL type. Purchase-log columns are
 * named by the constant itself.
 */
public enum DBScheme {
    /**
     * TABLE entries name tables; primarykey to purchasetime are purchase_log's columns, typed by
     * the second value.
     */
    tablename("purchase_log", "TABLE"),
    primarykey("primarykey", "INTEGER"),
    paymentseq("paymentseq", "TEXT"),
    receipt("receipt", "TEXT"),
    signature("signature", "TEXT"),
    marketitemid("marketitemid", "TEXT"),
    useridentifier("useridentifier", "TEXT"),
    markettype("markettype", "TEXT"),
    status("status", "TEXT"),
    purchasetime("purchasetime", "INTEGER"),
    table_activeSearchUnconsume("active_search_unconsume", "TABLE"),
    /**
     * These columns belong to active_search_unconsume and carry names that differ from their
     * constants.
     */
    activeSearchUnconsume_appId("appId", "INTEGER"),
    activeSearchUnconsume_userId("userId", "TEXT"),
    activeSearchUnconsume_activeYn("activeYn", "TEXT");

    private final String name;
    private final String type;

    DBScheme(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
