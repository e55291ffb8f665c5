/*
 * Tracks the ordered list of log file paths, oldest first, in a serialized index file inside the
 * storage directory. It hands out the oldest file for reading and the newest for writing. Adding a
 * path beyond maxFiles deletes the oldest files, and each change to the list rewrites the index.
 * The read and write LogFile objects are cached; removing a path clears either cache that points
 * at it, and getReadFile drops the write cache when it names the same path, so the read file is
 * not also cached as the write file.
 */
package com.pridalio.android.iap.storage;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LogFileIndex {
    private static final String INDEX_FILE_NAME = "toast_iap_log.lst";

    private final String directory;
    private final ArrayList<String> files;
    private final int maxFiles;

    private LogFile readFile;
    private LogFile writeFile;

    LogFileIndex(@NonNull String directory, int maxFiles) {
        this.directory = directory;
        // loadIndex reads this.directory, so directory must be set before this call; maxFiles is
        // not used while loading.
        this.files = loadIndex();
        this.maxFiles = maxFiles;
    }

    private ArrayList<String> loadIndex() {
        ObjectReader reader = null;
        ArrayList<String> files = null;

        try {
            reader = new ObjectReader(this.directory + "/" + INDEX_FILE_NAME);
            //noinspection unchecked
            files = (ArrayList<String>) reader.read();
        } catch (IOException e) {
            // no index yet or unreadable index: start empty
        } catch (ClassNotFoundException e) {
            // unreadable index: start empty
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // A missing, empty or unreadable index file, or a stored null, yields an empty list.
        return files == null ? new ArrayList<String>() : files;
    }

    private void saveIndex() {
        File directory = new File(this.directory);
        if (!directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }

        String path = this.directory + "/" + INDEX_FILE_NAME;
        ObjectWriter writer = null;
        try {
            writer = new ObjectWriter(path, false);
            writer.write(files);
        } catch (IOException e) {
            // write failures are ignored
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    synchronized LogFile getReadFile() {
        if (readFile != null) {
            return readFile;
        }

        if (files.isEmpty()) {
            return null;
        }

        String path = files.get(0);
        if (writeFile != null && path.equals(writeFile.getPath())) {
            writeFile = null;
        }

        readFile = new LogFile(path);
        return readFile;
    }

    synchronized LogFile getWriteFile() {
        if (writeFile != null) {
            return writeFile;
        }

        // With fewer than two files no write file is reopened and LogStorage creates a new one, so
        // a lone file, which getReadFile would hand out, is not appended to.
        if (files.isEmpty() || files.size() < 2) {
            return null;
        }

        String path = files.get(files.size() - 1);

        writeFile = new LogFile(path);
        return writeFile;
    }

    synchronized void addFile(@NonNull LogFile file) {
        String path = file.getPath();
        if (files.contains(path)) {
            return;
        }

        // Example with maxFiles 100: adding a 101st path calls removeFile on files.get(0), which
        // deletes the oldest file from disk and from the list, leaving 100.
        files.add(path);
        while (files.size() > maxFiles) {
            removeFile(files.get(0));
        }

        // The new file becomes the write file even if eviction just cleared the write cache.
        writeFile = file;
        saveIndex();
    }

    synchronized void removeFile(@NonNull String path) {
        if (readFile != null && path.equals(readFile.getPath())) {
            readFile = null;
        }
        if (writeFile != null && path.equals(writeFile.getPath())) {
            writeFile = null;
        }

        // A path that is not in the list is still deleted from disk.
        if (files.contains(path)) {
            files.remove(path);
            saveIndex();
        }

        File file = new File(path);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    synchronized boolean containsFile(@NonNull String path) {
        return files.contains(path);
    }

    synchronized int size() {
        return files.size();
    }

    /**
     * Sums the lengths on disk and skips files that no longer exist; the index file itself is not
     * counted.
     */
    synchronized long totalSize() {
        long totalSize = 0;
        for (String path : files) {
            File file = new File(path);
            if (file.exists()) {
                totalSize += file.length();
            }
        }
        return totalSize;
    }
}
