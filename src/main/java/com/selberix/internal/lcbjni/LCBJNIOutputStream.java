/*
 * Writes go straight to the native library under the socket's connection handle, with no buffering
 * in Java. Every write checks the socket first and throws IOException once it is closed.
 */
package com.selberix.internal.lcbjni;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends bytes to the server on an in-process socket, through the native library.
 */
public class LCBJNIOutputStream extends OutputStream {

    private final LCBJNISocket socket;

    public LCBJNIOutputStream(LCBJNISocket socket) {
        this.socket = socket;
    }

    public void write(int b) throws IOException {
        // The cast keeps the low 8 bits, as the OutputStream contract asks; for example, 0x1FF is
        // sent as 0xFF.
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (socket.isClosed()) {
            throw new IOException("Socket is closed");
        }
        writeImpl(socket.getConnectionHandle(), b, off, len);
    }

    private native void writeImpl(long handle, byte[] b, int off, int len);
}
