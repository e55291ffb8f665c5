/*
 * Chooses the store backend from the configured store code: only ONESTORE, in any letter case, is
 * accepted and yields a new OneStoreService, while any other code throws IllegalArgumentException.
 */
package com.pridalio.android.iap;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pridalio.android.iap.onestore.OneStoreService;

public class StoreFactory {

    @NonNull
    public static StoreApi createStore(@NonNull Context context, @NonNull StoreConfig config) {
        String storeCode = config.getStoreCode();
        if (!"ONESTORE".equalsIgnoreCase(config.getStoreCode())) {
            throw new IllegalArgumentException(storeCode + "does not support stores.");
        }

        return new OneStoreService(context, config);
    }

}
