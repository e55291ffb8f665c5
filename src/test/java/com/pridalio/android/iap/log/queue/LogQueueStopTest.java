/*
 * Checks that a BulkDispatcher and a TransferDispatcher stopped straight after start still drain
 * what was queued before the stop. Twenty records should all reach the batch callback, and two
 * ready bulks should all reach the transfer listener's onException. The test thread polls
 * AtomicInteger counters that the dispatchers' callbacks update, so the counts are read safely
 * across threads.
 */
package com.pridalio.android.iap.log.queue;

import static org.junit.Assert.assertEquals;

import com.pridalio.android.iap.logger.LogEntry;
import com.pridalio.android.iap.logger.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class LogQueueStopTest {
    /**
     * Each record gets a distinct message from i, with the same type, source, level, project key
     * and version.
     */
    private static LogRecord record(int i) {
        LogEntry entry = new LogEntry.Builder().setType("IAP").setSource("Test").setLevel(LogLevel.INFO)
                .setMessage("record " + i).build();
        return new LogRecord.Builder(entry).setProjectKey("KEY").setProjectVersion("1.0.0").build();
    }

    // The log server setting points at a closed port: every send fails and its batch is stored.
    @Test
    public void stoppedDispatchersStillHandOnWhatIsQueued() {
        BlockingQueue<LogRecord> records = new LinkedBlockingQueue<>();
        BlockingQueue<LogBulk> bulks = new LinkedBlockingQueue<>();
        for (int i = 0; i < 20; i++) {
            records.add(record(i));
        }
        // Each bulk holds one record, numbered 20 and 21, so they are told apart from the 20
        // records still waiting to be batched.
        bulks.add(new LogBulk(Collections.singletonList(record(20))));
        bulks.add(new LogBulk(Collections.singletonList(record(21))));
        AtomicInteger batched = new AtomicInteger();
        AtomicInteger stored = new AtomicInteger();

        // The callback adds each batch's size, so the total reaches 20 however the dispatcher
        // splits the records, for example 16 + 4 or 20 at once.
        BulkDispatcher receiver = new BulkDispatcher(records, batch -> batched.addAndGet(batch.size()));
        TransferDispatcher transfer = new TransferDispatcher(bulks, new TransferListener() {
            @Override
            public void onResponseError(LogBulk bulk, int code, String message) {
            }

            // Only this callback counts; the other two are left empty. A bulk that got a reply
            // would therefore never reach the expected 2.
            @Override
            public void onException(LogBulk bulk, Exception e) {
                stored.incrementAndGet();
            }

            @Override
            public void onSuccess(LogBulk bulk, Collection<TransferDispatcher.TransferThread.SendResult> results) {
            }
        });
        receiver.start();
        // stop follows start at once, so the counts can only be reached if queued work is still
        // handed on after stop.
        receiver.stop();
        transfer.start();
        transfer.stop();
        // Looping.until runs the main looper between checks and fails after about 30 seconds.
        Looping.until(() -> batched.get() == 20 && stored.get() == 2);
        // Both queues must be empty, not just the counts reached.
        assertEquals(0, records.size() + bulks.size());
    }
}
