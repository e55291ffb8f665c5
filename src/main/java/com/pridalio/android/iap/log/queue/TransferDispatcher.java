/*
 * Runs one background thread that takes bulks from the send queue, posts each with LogSender to
 * the "v2" endpoint and classifies the outcome for a TransferListener. As in the batching
 * dispatcher, a single thread is created on demand, and after stop the loop keeps polling until
 * the queue is empty. A reply reaches onSuccess only when it parses, either with per-record
 * results or, when the header reports failure, with one failed result per record. Other replies go
 * to onResponseError, and I/O failures go to onException.
 */
package com.pridalio.android.iap.log.queue;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.pridalio.android.iap.http.HttpResponse;
import com.pridalio.android.iap.log.InternalLog;
import com.pridalio.android.iap.log.api.LogResponse;
import com.pridalio.android.iap.log.api.LogResult;
import com.pridalio.android.iap.log.api.LogSender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;

public class TransferDispatcher {

    private static final String TAG = TransferDispatcher.class.getSimpleName();

    private final BlockingQueue<LogBulk> queue;
    private final TransferListener listener;
    private TransferThread thread;

    TransferDispatcher(@NonNull BlockingQueue<LogBulk> queue, @NonNull TransferListener listener) {
        this.queue = queue;
        this.listener = listener;
    }

    synchronized void start() {
        if (thread == null) {
            thread = new TransferThread();
            thread.start();
        }
    }

    synchronized void stop() {
        if (thread != null) {
            thread.stopThread();
            thread = null;
        }
    }

    public final class TransferThread extends Thread {

        private final LogSender client;

        TransferThread() {
            this.client = LogSender.create("v2");
        }

        private LogBulk takeNext() throws InterruptedException {
            // Once stopped, the batches left are taken without blocking (the loop runs then only
            // while some remain).
            return Thread.currentThread().isInterrupted() ? queue.poll() : queue.take();
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted() || !queue.isEmpty()) {
                final int size = queue.size();
                try {
                    final LogBulk bulk = takeNext();
                    // Every record in the bulk gets the same send time just before the request.
                    bulk.setSendTime(System.currentTimeMillis());

                    try {
                        final HttpResponse response = client.send(bulk.getItems());
                        // Each continue below jumps back to the loop test and skips the 10 ms
                        // sleep at the end.
                        if (response == null) {
                            // LogSender returns null when building the JSON body failed; that case
                            // is reported with code -1.
                            listener.onResponseError(bulk, -1, "Response is null.");
                            continue;
                        }
                        if (!response.isSuccess()) {
                            listener.onResponseError(bulk, response.getStatusCode(), response.getMessage());
                            continue;
                        }
                        final String body = response.getBody();
                        if (TextUtils.isEmpty(body)) {
                            listener.onResponseError(bulk, -1, "Response body is empty.");
                            continue;
                        }
                        List<SendResult> sendResultList = new ArrayList<>();
                        try {
                            final LogResponse logResponse = new LogResponse(body);
                            // A header failure still counts as a parsed reply: for a bulk of 16
                            // records, 16 failed results carry the header's code and message.
                            if (!logResponse.isSuccessful()) {
                                Collection<LogRecord> logData = bulk.getItems();
                                for (int i = 0; i < logData.size(); i++) {
                                    sendResultList.add(new SendResult(false, logResponse.getResultCode(), logResponse.getResultMessage()));
                                }
                                listener.onSuccess(bulk, sendResultList);
                                continue;
                            }
                            List<LogResult> resultList = logResponse.getResultList();
                            // A null list means the reply had an empty resultList array.
                            if (resultList == null) {
                                listener.onResponseError(bulk, -1, "Result is empty.");
                                continue;
                            }
                            for (LogResult element : resultList) {
                                sendResultList.add(new SendResult(element.isSuccessful(), element.getResultCode(), element.getResultMessage()));
                            }
                            listener.onSuccess(bulk, sendResultList);
                        } catch (JSONException ignored) {
                            // Missing keys or wrong types anywhere in the reply end up here with
                            // code -1.
                            listener.onResponseError(bulk, -1, "JSON formatting error.");
                        }
                    } catch (IOException e) {
                        // After an I/O failure, every bulk still queued is polled and reported
                        // with the same exception, so LogDispatcher stores each one for a later
                        // resend instead of sending it.
                        listener.onException(bulk, e);
                        while (!queue.isEmpty()) {
                            listener.onException(queue.poll(), e);
                        }
                    }
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // Restoring the flag switches the loop into draining mode, as in the batching
                    // thread.
                    InternalLog.debug(TAG, "TransferThread was interrupted");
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
            InternalLog.debug(TAG, "TransferThread is finalize.");
        }

        /**
         * Outcome for one record: success flag, result code and message.
         */
        class SendResult {
            private final boolean success;
            private final int code;
            private final String message;

            SendResult(boolean success, int code, String message) {
                this.success = success;
                this.code = code;
                this.message = message;
            }

            boolean isSuccess() {
                return success;
            }

            int getCode() {
                return code;
            }

            String getMessage() {
                return message;
            }
        }
    }
}
