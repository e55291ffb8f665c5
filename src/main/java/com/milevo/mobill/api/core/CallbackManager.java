package com.milevo.mobill.api.core;

import android.util.SparseArray;

import com.milevo.common.INECallback;

/**
 * Keeps the app's callbacks while IAPActivity runs, under the id that travels in its Intent.
 */
class CallbackManager {
    static final SparseArray<INECallback> callbacks = new SparseArray<>();
    private static int lastTransactionId;

    private CallbackManager() {
    }

    /**
     * Ids start at 1 and only grow; synchronized so two purchases never share an id.
     */
    static synchronized Integer getTransactionId() {
        return ++lastTransactionId;
    }

    static synchronized void registerCallback(Integer transactionId, INECallback callback) {
        callbacks.put(transactionId, callback);
    }

    /**
     * Returns null for an id never registered.
     */
    static synchronized INECallback getCallback(int transactionId) {
        return callbacks.get(transactionId);
    }
}
