package com.milevo.mobill.api.google;

import com.milevo.mobill.api.core.AbstractInAppHandlerFactory;
import com.milevo.mobill.api.core.AbstractInAppPurchase;
import com.milevo.mobill.api.core.InAppRequester;

/**
 * The GG market: purchases through the store's billing service, verified by the server.
 */
public class GoogleInAppHandlerFactory extends AbstractInAppHandlerFactory {
    /**
     * One factory per process; createInstance still gives a new handler and requester each call.
     */
    private static final GoogleInAppHandlerFactory instance = new GoogleInAppHandlerFactory();

    public static GoogleInAppHandlerFactory getInstance() {
        return instance;
    }

    @Override
    public AbstractInAppPurchase createInstance() {
        return new GoogleInAppPurchase(new InAppRequester());
    }
}
