/*
 * A java.net.Socket subclass that opens no network connection: the constructor gets a native
 * connection handle through JNI from namespace, user, password and exeName, and it ignores host
 * and port. The static initializer loads the native library before any native method here runs.
 * Stream getters pass this socket to stream objects, which can reach the handle through the
 * package-private getConnectionHandle. Socket options are only cached in fields, and close
 * releases the handle once.
 */
package com.selberix.internal.lcbjni;

import com.selberix.globals.GlobalsException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.SQLException;

public class LCBJNISocket extends java.net.Socket {

    private int csl;
    private long __impl;

    private LCBJNIInputStream inStream;
    private LCBJNIOutputStream outStream;

    private boolean isClosed, isConnected;

    //Кеширует присвоенные настройки сокета.
    private boolean tcpNoDelay;
    private int sendBufferSize;
    private int receiveBufferSize;
    private int soTimeout;

    static {
        // This runs before connect or disconnect can be called, so those natives bind to whichever
        // library the first claimed session type loaded.
        LCBJNIDatabaseConnection.loadLibrary();
    }

    public LCBJNISocket(String host, int port, String namespace, String user,
                        String password, String exeName) throws IOException {

        try {
            // host and port are never used; a GlobalsException is rewrapped as IOException,
            // keeping only its message.
            __impl = connect(namespace, user, password, exeName);
        } catch (GlobalsException x) {
            throw new IOException(x.getMessage());
        }
        isClosed = false;
        isConnected = true;
    }

    public static java.net.Socket getLCBJNISocket(String host, Integer port,
                                                  String namespace, String user, String password, String exeName)
        throws SQLException {

        try {
            // The Integer port is unboxed here, so a null port throws NullPointerException rather
            // than SQLException.
            return new LCBJNISocket(
                host,
                port,
                namespace,
                user,
                password,
                exeName
            );
        } catch (IOException x) {
            throw new SQLException(x.getMessage());
        }
    }

    public java.io.InputStream getInputStream() throws IOException {
        // Each call builds a new stream and overwrites the field, so only the latest stream is
        // kept.
        inStream = new LCBJNIInputStream(this);
        return inStream;
    }

    public java.io.OutputStream getOutputStream() throws IOException {
        outStream = new LCBJNIOutputStream(this);
        return outStream;
    }

    public synchronized void close() throws IOException {
        // A second close skips the native disconnect because isConnected is already false, so the
        // handle is released at most once.
        if (isConnected) {
            disconnect(__impl);
        }
        isClosed = true;
        isConnected = false;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setSoTimeout(int t) throws java.net.SocketException {
        // The value is only stored and returned; nothing here passes it to native code.
        soTimeout = t;
    }

    public int getSoTimeout() throws java.net.SocketException {
        return soTimeout;
    }

    public void setTcpNoDelay(boolean on) throws java.net.SocketException{
        tcpNoDelay = on;
    }

    public void setSendBufferSize(int size) throws java.net.SocketException{
        sendBufferSize = size;
    }

    public void setReceiveBufferSize(int size) throws java.net.SocketException{
        receiveBufferSize = size;
    }

    public boolean getTcpNoDelay() throws java.net.SocketException {
        return tcpNoDelay;
    }

    public int getSendBufferSize() throws java.net.SocketException {
        return sendBufferSize;
    }

    public int getReceiveBufferSize() throws java.net.SocketException {
        return receiveBufferSize;
    }

    public java.net.InetAddress getInetAddress(){
        try{
           // With no remote peer, the local host address is reported instead; it is null if the
           // local host cannot be resolved.
           return java.net.InetAddress.getLocalHost();
        }
        catch (UnknownHostException uhe){
          return null;
        }
    }

    long getConnectionHandle() {
        return __impl;
    }

    private native long connect(String namespace, String user, String password,
                                String exeName) throws GlobalsException;

    private native void disconnect(long handle);
}
