package com.milevo.mobill.api.core;

/**
 * Creates a market's handler; each market's factory has a public static getInstance().
 */
public abstract class AbstractInAppHandlerFactory {
    /**
     * Each factory shown returns a new handler on every call.
     */
    public abstract AbstractInAppPurchase createInstance();
}
