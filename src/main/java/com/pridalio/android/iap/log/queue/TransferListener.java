/*
 * Reports how sending one bulk ended: an error reply, a thrown exception, or per-record results.
 */
package com.pridalio.android.iap.log.queue;

import java.util.Collection;

public interface TransferListener {
    void onResponseError(LogBulk bulk, int code, String message);
    void onException(LogBulk bulk, Exception e);
    void onSuccess(LogBulk bulk, Collection<TransferDispatcher.TransferThread.SendResult> results);
}
