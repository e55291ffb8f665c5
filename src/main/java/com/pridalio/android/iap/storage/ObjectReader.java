/*
 * Opens a file and reads serialized objects from it one at a time. The constructor reads the
 * stream header at once, so a missing, empty or headerless file fails there and the caller gets no
 * reader to close.
 */
package com.pridalio.android.iap.storage;

import android.support.annotation.NonNull;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ObjectReader {
    private final ObjectInputStream stream;

    public ObjectReader(@NonNull String path) throws IOException {
        final FileInputStream file = new FileInputStream(path);
        try {
            this.stream = new ObjectInputStream(file);
        } catch (IOException e) {
            // An empty or cut-off file has no stream header: the file is closed before the error.
            file.close();
            throw e;
        }
    }

    public Object read() throws IOException, ClassNotFoundException {
        return this.stream.readObject();
    }

    /**
     * Closing the object stream also closes the file; an error on close is printed rather than
     * thrown, so callers can close in finally blocks.
     */
    public void close() {
        try {
            this.stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
