/*
 * Builds the purchase wrapper for the configured market by reflection. The market's
 * handler-factory class name is loaded with Class.forName. Its public no-argument getInstance
 * method is invoked to obtain an AbstractInAppHandlerFactory, and createInstance on that factory
 * yields the market-specific AbstractInAppPurchase. An InternalInAppPurchase is then built around
 * that handler's requester and given the handler, so its calls forward there. Exceptions caught
 * here are logged and null is returned.
 */
package com.milevo.mobill.api.core;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.util.Logger;

import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONException;

class InAppFactoryManager {
    private static final String HANDLER_INSTANCE = "getInstance";

    static InternalInAppPurchase getInstance() {
        try {
            String className = getClassPath(InAppConfiguration.inAppMarket);
            Logger.d("className: " + className);

            if (className == null) {
                throw new InAppRuntimeException(InAppExceptionType.UNSUPPORTED_MARKET);
            }

            Class<AbstractInAppHandlerFactory> clazz = (Class<AbstractInAppHandlerFactory>) Class.forName(className);

            Method method = clazz.getMethod(HANDLER_INSTANCE);
            AbstractInAppHandlerFactory facInitializer = (AbstractInAppHandlerFactory) method
                    .invoke(clazz);
            AbstractInAppPurchase handlerFactory = facInitializer.createInstance();

            Logger.d("AbstractInAppHandlerFactory::className = %s, description = %s", className, handlerFactory);
            // setInAppPurchase must follow construction before the wrapper is used, since every
            // forwarding method on the wrapper calls the handler.
            InternalInAppPurchase internalInAppPurchase = new InternalInAppPurchase(handlerFactory.getRequester());
            internalInAppPurchase.setInAppPurchase(handlerFactory);
            return internalInAppPurchase;
        } catch (IOException e) {
            Logger.e(e);
        } catch (JSONException e) {
            Logger.e(e);
        } catch (Exception e) {
            Logger.e(e);
        }
        return null;
    }

    private static String getClassPath(InAppMarket market) throws IOException, JSONException {
        return market.getClassName();
    }
}
