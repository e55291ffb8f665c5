/*
 * Writes serialized objects to a file, either replacing it or appending to it. Appending to an
 * existing file goes through AppendingObjectOutputStream so that no second stream header lands
 * mid-file, while a new or replaced file starts with a normal header.
 */
package com.pridalio.android.iap.storage;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class ObjectWriter {
    private final ObjectOutputStream stream;

    public ObjectWriter(@NonNull String path, boolean append) throws IOException {
        this(new File(path), append);
    }

    public ObjectWriter(@NonNull File file, boolean append) throws IOException {
        // If append is requested but the file does not exist, a fresh stream with a header is
        // written instead.
        if (append && file.exists()) {
            this.stream = new AppendingObjectOutputStream(new FileOutputStream(file, true));
        } else {
            this.stream = new ObjectOutputStream(new FileOutputStream(file, false));
        }
    }

    public void write(Object obj) throws IOException {
        this.stream.writeObject(obj);
    }

    public void close() {
        try {
            this.stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
