/*
 * Stores log bulks in rotating files under one directory. append adds a bulk's records to the
 * current write file, or to a new file with a random name when there is none or it has grown too
 * large. readOldest returns the oldest file's records as a bulk named after that file, and remove
 * deletes the file by that name. The index keeps at most 100 files.
 */
package com.pridalio.android.iap.storage;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.log.InternalLog;
import com.pridalio.android.iap.log.queue.LogBulk;

import java.util.UUID;

public class LogStorage {
    private static final String TAG = LogStorage.class.getSimpleName();

    private static final long MAX_FILE_SIZE = 1024 * 1024 * 2;
    private static final long MAX_ACTIVE_FILE_SIZE = 1024 * 20;

    private static final int MAX_FILE_COUNT = 100;

    private final String path;
    private final LogFileIndex index;

    public LogStorage(@NonNull String path) {
        InternalLog.debug(TAG, "Storage path: " + path);
        this.index = new LogFileIndex(path, MAX_FILE_COUNT);
        this.path = path;
    }

    public synchronized boolean contains(@NonNull LogBulk bulk) {
        String name = bulk.getName();
        return index.containsFile(name);
    }

    public synchronized void append(@NonNull LogBulk bulk) {
        // A bulk taken from readOldest carries its file's path as its name, so appending it again
        // is skipped and its records are not written twice.
        if (contains(bulk)) {
            return;
        }

        LogFile writeFile = index.getWriteFile();
        // A new file is started when the file on disk is over 20 KiB, or when its records plus the
        // bulk would pass 2 MiB.
        if (writeFile == null || writeFile.getFileSize() > MAX_ACTIVE_FILE_SIZE || writeFile.getRecordsSize() + bulk.getTotalSize() > MAX_FILE_SIZE) {
            writeFile = createLogFile();
            index.addFile(writeFile);
        }

        writeFile.appendBatch(bulk);
    }

    public synchronized LogBulk readOldest() {
        LogFile readFile = index.getReadFile();
        return readFile == null ? null : readFile.load();
    }

    public synchronized void remove(@NonNull LogBulk bulk) {
        String name = bulk.getName();
        if (name == null || name.isEmpty()) {
            return;
        }

        index.removeFile(bulk.getName());
    }

    private LogFile createLogFile() {
        // A random UUID keeps each new file's path distinct from the others.
        String name = this.path + "/" + UUID.randomUUID().toString() + ".log";
        InternalLog.debug(TAG, "Creates storage file: " + name);
        return new LogFile(name);
    }

}
