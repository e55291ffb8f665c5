/*
 * Maps each market id to the handler-factory class name that InAppFactoryManager loads
 * reflectively, and to a flag exposed by isSupportedInventory.
 */
package com.milevo.mobill.api.core;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;

public enum InAppMarket {
    TEST("TEST", "com.milevo.mobill.api.local.LocalInAppHandlerFactory", false), GG(
            "GG",
            "com.milevo.mobill.api.google.GoogleInAppHandlerFactory", true), TS(
            "TS", "com.milevo.mobill.api.tstore.TStoreInAppHandlerFactory",
            true),
    ONGATE("ONGATE",
            "com.milevo.mobill.api.ongate.OnGateInAppHandlerFactory", true),
    ONESTORE("ONESTORE",
            "", false);

    private String marketId;
    private String className;
    private boolean isSupportedInventory;

    InAppMarket(String marketId, String className, boolean isSupportedInventory) {
        this.marketId = marketId;
        this.className = className;
        this.isSupportedInventory = isSupportedInventory;
    }

    public String getMarketId() {
        return marketId;
    }

    /**
     * Package-private, so only classes in this package read the class name.
     */
    String getClassName() {
        return className;
    }

    public boolean isSupportedInventory() {
        return isSupportedInventory;
    }

    /**
     * Linear, case-sensitive search of the constants by market id: "GG" returns GG, while "gg" or
     * an unknown id throws InAppRuntimeException with UNSUPPORTED_MARKET and the id. A null id
     * throws NullPointerException, since equals is called on the argument.
     */
    public static InAppMarket getValue(String marketId) {
        for (InAppMarket market : InAppMarket.values()) {
            if (marketId.equals(market.getMarketId())) {
                return market;
            }
        }
        throw new InAppRuntimeException(InAppExceptionType.UNSUPPORTED_MARKET, marketId);
    }
}
