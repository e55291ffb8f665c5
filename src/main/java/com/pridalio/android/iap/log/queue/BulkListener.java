/*
 * Receives each batch the batching thread takes from the record queue.
 */
package com.pridalio.android.iap.log.queue;

import java.util.Collection;

public interface BulkListener {
    void onBatch(Collection<LogRecord> batch);
}
