/*
 * Lets objects be appended to an existing serialization file: writeStreamHeader writes no new
 * header, only a reset marker, so one ObjectInputStream reads the whole file as a single stream.
 */
package com.pridalio.android.iap.storage;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class AppendingObjectOutputStream extends ObjectOutputStream {

    public AppendingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        reset();
    }
}
