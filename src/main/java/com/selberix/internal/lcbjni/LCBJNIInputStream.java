package com.selberix.internal.lcbjni;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what the server sends on an in-process socket, through the native library.
 */
public class LCBJNIInputStream extends InputStream {

    private final LCBJNISocket socket;

    public LCBJNIInputStream(LCBJNISocket socket) {
        this.socket = socket;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        // & 0xff maps the byte to 0..255, so -1 only ever means the end. A byte of -1 comes back
        // as 255.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    /**
     * @return the number of bytes read, -1 when nothing is left to read
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // Checked before anything else, so a closed socket fails even for len 0.
        if (socket.isClosed()) {
            throw new IOException("Socket is closed");
        }
        // len 0 returns 0 without a native call, as InputStream requires.
        return len == 0 ? 0 : readImpl(socket.getConnectionHandle(), b, off, len);
    }

    private native int readImpl(long handle, byte[] b, int off, int len);
}
