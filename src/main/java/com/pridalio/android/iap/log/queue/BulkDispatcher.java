/*
 * Runs one background thread that drains a shared blocking queue of log records in batches of at
 * most sixteen and hands each batch to a listener. start and stop are synchronized and idempotent:
 * start creates the thread only when none exists, and stop interrupts it and forgets it. After an
 * interrupt the loop keeps polling until the queue is empty, so records already queued are still
 * delivered.
 */
package com.pridalio.android.iap.log.queue;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.log.InternalLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class BulkDispatcher {

    private static final String TAG = BulkDispatcher.class.getSimpleName();

    private final BlockingQueue<LogRecord> queue;
    private BulkThread thread;
    private BulkListener listener;

    BulkDispatcher(
            @NonNull BlockingQueue<LogRecord> queue, @NonNull BulkListener listener) {
        this.queue = queue;
        this.listener = listener;
    }

    synchronized void start() {
        if (thread == null) {
            thread = new BulkThread();
            thread.start();
        }
    }

    synchronized void stop() {
        if (thread != null) {
            thread.stopThread();
            thread = null;
        }
    }

    public final class BulkThread extends Thread {

        private List<LogRecord> takeBatch() throws InterruptedException {
            List<LogRecord> list = new ArrayList<>();
            // Blocks until at least one record arrives, so a batch is never empty; once stopped, the
            // records left are taken without blocking (the loop runs then only while some remain).
            list.add(Thread.currentThread().isInterrupted() ? queue.poll() : queue.take());

            // Up to 15 more records already waiting join the batch.
            final int size = queue.size();
            // With 40 records waiting after the first take the batch holds 16; with 3 waiting it
            // holds 4.
            final int loopCount = size < 15 ? size : 15;

            for (int i = 0; i < loopCount; i++) {
                list.add(queue.poll());
            }
            return list;
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted() || !queue.isEmpty()) {
                try {
                    final List<LogRecord> list = takeBatch();
                    listener.onBatch(list);
                    // Once the thread is interrupted, sleep throws at once and the catch below
                    // sets the flag again, so while draining, batches go out back to back.
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    InternalLog.debug(TAG, "ReceiveThread was interrupted");
                    Thread.currentThread().interrupt();
                }
            }
        }

        void stopThread() {
            interrupt();
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            InternalLog.debug(TAG, "ReceiveThread is finalize.");
        }
    }
}
