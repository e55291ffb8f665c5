/*
 * Holds one log file of serialized LogRecords together with an in-memory LogBulk copy of them. The
 * constructor reads every record already in the file; each append writes the record to disk and
 * then adds it to the copy, so load returns the contents without reading the file again. Read and
 * write errors are not passed to callers; a failed read keeps the records read up to that point.
 */
package com.pridalio.android.iap.storage;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.log.queue.LogBulk;
import com.pridalio.android.iap.log.queue.LogRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class LogFile {
    private final String path;
    private final LogBulk records;

    LogFile(@NonNull String path) {
        this.records = new LogBulk(readRecords(path));
        this.path = path;
    }

    void appendBatch(@NonNull LogBulk bulk) {
        appendRecords(bulk.getItems());
    }

    void appendRecords(@NonNull Collection<LogRecord> records) {
        for (LogRecord record : records) {
            appendRecord(record);
        }
    }

    void appendRecord(@NonNull LogRecord record) {
        writeRecord(path, record);
        records.add(record);
    }

    LogBulk load() {
        // Naming the bulk after the file path is what lets LogStorage.contains and remove find
        // this file again from the bulk alone.
        records.setName(this.path);
        return this.records;
    }

    String getPath() {
        return this.path;
    }

    long getRecordsSize() {
        return records.getTotalSize();
    }

    int getRecordCount() {
        return records.size();
    }

    private static Collection<LogRecord> readRecords(@NonNull String path) {
        List<LogRecord> records = new ArrayList<>();
        ObjectReader reader = null;
        try {
            reader = new ObjectReader(path);
            LogRecord record;
            // read returns null only if a null was serialized; the loop normally ends when
            // readObject throws EOFException at the end of the file, which lands in the
            // IOException branch.
            while ((record = (LogRecord) reader.read()) != null) {
                records.add(record);
            }
        } catch (IOException e) {
            // end of file, missing or unreadable file: keep what was read so far
        } catch (ClassNotFoundException e) {
            // unknown record type: keep what was read so far
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return records;
    }

    private static void writeRecord(@NonNull String path, @NonNull LogRecord record) {
        ObjectWriter writer = null;
        try {
            // In append mode the first write to a new file gets a stream header, and later writes
            // add only a reset marker, so the file stays one readable stream.
            writer = new ObjectWriter(path, true);
            writer.write(record);
        } catch (IOException e) {
            // write failures are ignored
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Size on disk, or 0 if the file was never written; this differs from getRecordsSize, which
     * sums the sizes that LogBulk reports for the records.
     */
    public long getFileSize() {
        File file = new File(path);
        if (!file.exists()) {
            return 0;
        }

        return file.length();
    }
}
