package com.milevo.mobill.api.local;

import com.milevo.mobill.api.core.AbstractInAppHandlerFactory;
import com.milevo.mobill.api.core.AbstractInAppPurchase;
import com.milevo.mobill.api.core.InAppRequester;

/**
 * The TEST market: a confirm dialog stands in for a store, and the server verifies the receipt.
 */
public class LocalInAppHandlerFactory extends AbstractInAppHandlerFactory {
    private static final LocalInAppHandlerFactory instance = new LocalInAppHandlerFactory();

    public static LocalInAppHandlerFactory getInstance() {
        return instance;
    }

    @Override
    public AbstractInAppPurchase createInstance() {
        // Uses the same InAppRequester as the GG market, so receipts go to the same verify API.
        return new LocalInAppPurchase(new InAppRequester());
    }
}
