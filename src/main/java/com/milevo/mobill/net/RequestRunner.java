package com.milevo.mobill.net;

/**
 * Sends one request off the main thread.
 */
public interface RequestRunner<T> {
    /**
     * Returns at once; the listener is called later.
     */
    void call(ResponseListener<T> listener);
}
