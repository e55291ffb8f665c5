/*
 * Wires the logging pipeline together. Records offered to a bounded receive queue are batched by a
 * BulkDispatcher thread, and each batch becomes a LogBulk that is tracked in a pending map and
 * queued for a TransferDispatcher thread. The transfer outcome decides whether the bulk is removed
 * from LogStorage or written to it. A connectivity receiver resends the oldest stored bulk
 * whenever the network reports connected, and all storage and pending-map updates run under this
 * object's lock.
 */
package com.pridalio.android.iap.log.queue;

import android.content.Context;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.pridalio.android.iap.log.InternalLog;
import com.pridalio.android.iap.storage.LogStorage;
import com.pridalio.android.iap.util.ConnectivityReceiver;
import com.pridalio.android.iap.util.NetworkUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

class LogDispatcher extends Thread {

    private static final String TAG = LogDispatcher.class.getSimpleName();

    private static final int RECEIVE_CAPACITY = 2048;
    private static final int SEND_CAPACITY = 2048;

    private final BlockingQueue<LogRecord> receiveQueue =
            new LinkedBlockingQueue<>(RECEIVE_CAPACITY);
    private final BlockingQueue<LogBulk> sendQueue =
            new LinkedBlockingQueue<>(SEND_CAPACITY);

    /**
     * Holds bulks between dispatch and their transfer outcome, keyed by id, so a stored copy is
     * not resent while a bulk with that id is still in flight.
     */
    private final Map<String, LogBulk> pendingMap = new ConcurrentHashMap<>();

    private BulkDispatcher receiver;
    private TransferDispatcher transfer;
    private ConnectivityReceiver networkMonitor;

    private final LogStorage storage;

    LogDispatcher(@NonNull Context context, @NonNull String projectKey) {
        this.storage = new LogStorage(buildLogPath(context, projectKey));

        receiver = new BulkDispatcher(receiveQueue, new BulkListener() {
            @Override
            public void onBatch(Collection<LogRecord> records) {
                LogBulk bulk = new LogBulk(records);
                dispatch(bulk);
            }
        });

        // Only an IOException during sending stores the bulk for a later resend; a parsed reply
        // and any response error both remove it from storage, so error replies are not retried.
        transfer = new TransferDispatcher(sendQueue, new TransferListener() {
            @Override
            public void onSuccess(LogBulk bulk, Collection<TransferDispatcher.TransferThread.SendResult> results) {
                markSent(bulk);
            }

            @Override
            public void onException(LogBulk bulk, Exception e) {
                storeFailed(bulk);
            }

            @Override
            public void onResponseError(LogBulk bulk, int code, String message) {
                markSent(bulk);
            }
        });

        networkMonitor = new ConnectivityReceiver() {
            @Override
            public void onReceive(NetworkInfo networkInfo) {
                // A null NetworkInfo is logged as type -1 and treated as disconnected.
                final int type = networkInfo != null ? networkInfo.getType() : -1;
                final boolean isConnected = networkInfo != null && networkInfo.isConnected();
                InternalLog.debug(TAG, "NetworkReceiver#onReceive(" + type + ", connected:" + isConnected + ")");
                if (isConnected) {
                    resendSaved();
                }
            }
        };
        NetworkUtil.registerConnectivityReceiver(context, networkMonitor);

        // Both threads start here, so records can flow as soon as the constructor returns.
        receiver.start();
        transfer.start();
    }

    @NonNull
    private static String buildLogPath(@NonNull Context context, @NonNull String key) {
        return context.getFilesDir().getAbsolutePath() + "/toast/iap/log/" + key;
    }

    void enqueue(@NonNull LogRecord record) {
        // offer never blocks the caller; once 2048 records are waiting, new ones are dropped after
        // a debug message.
        if (!receiveQueue.offer(record)) {
            InternalLog.debug(TAG, "The receive queue is full.");
        }
    }

    private synchronized void dispatch(LogBulk bulk) {
        pendingMap.put(bulk.getId(), bulk);
        try {
            // Waits while the send queue holds 2048 batches; wait releases the lock meanwhile, so
            // the transfer thread can still mark batches sent or stored.
            while (!sendQueue.offer(bulk)) {
                wait(10L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The batch is kept on disk for a later resend, and the thread stays interrupted.
            storeFailed(bulk);
            Thread.currentThread().interrupt();
        }
    }

    private synchronized boolean storeFailed(LogBulk bulk) {
        pendingMap.remove(bulk.getId());

        // A bulk already in storage is not appended a second time, and false reports that case.
        if (storage.contains(bulk)) {
            return false;
        }

        storage.append(bulk);
        return true;
    }

    private synchronized void markSent(LogBulk bulk) {
        pendingMap.remove(bulk.getId());
        storage.remove(bulk);
    }

    private synchronized void resendSaved() {
        LogBulk bulk = storage.readOldest();
        // Each connectivity event resends at most one stored bulk, the oldest, and only if no
        // pending bulk has its id.
        if (bulk == null || pendingMap.containsKey(bulk.getId())) {
            return;
        }
        InternalLog.debug(TAG, "InternalLogger#sendSavedLog(" + bulk.getId() + ")");
        dispatch(bulk);
    }
}
