package com.selberix.internal.lcbjni;

import com.selberix.globals.GlobalsException;

/**
 * Base class for a native database connection. Native methods take the handle in __impl, which is
 * zero until connect() succeeds, so every instance method except connect() assumes connect() has
 * run.
 */
public class LCBJNIDatabaseConnection {
    private long __impl;

    protected static final int SESSION_TYPE_UNKNOWN = 0;
    protected static final int SESSION_TYPE_NON_THREAD_SPECIFIC = 1;
    protected static final int SESSION_TYPE_THREAD_SPECIFIC = 2;

    public void connect(String namespace, String user, String password)
        throws GlobalsException {

        // Runs before the native connect so that a mismatched session type fails with a
        // GlobalsException and no native handle is created. The base check does nothing, so only
        // the subclasses enforce a type.
        checkSessionType();
        __impl = connectImpl(namespace, user, password);
    }

    public void disconnect() throws GlobalsException {
        // The handle is not cleared, so calling any method after disconnect() passes the stale
        // handle to native code.
        disconnectImpl(__impl);
    }

    public void buildIndices(String className) throws GlobalsException {
        buildIndicesImpl(__impl, className);
    }

    public void startTransaction() throws GlobalsException {
        startTransactionImpl(__impl);
    }

    public void commit() throws GlobalsException {
        commitImpl(__impl);
    }

    public void rollback() throws GlobalsException {
        rollbackImpl(__impl);
    }

    public int transactionLevel() throws GlobalsException {
        return transactionLevelImpl(__impl);
    }

    public void setDefaultConcurrencyLevel(int concurrencyLevel)
        throws GlobalsException {

        setDefaultConcurrencyLevelImpl(__impl, concurrencyLevel);
    }

    public int getDefaultConcurrencyLevel() throws GlobalsException {
        return getDefaultConcurrencyLevelImpl(__impl);
    }

    /**
     * Connection type, set from LCBJNINonThreadDatabaseConnection and LCBJNIThreadDatabaseConnection
     * during static initialization.
     *
     * @see LCBJNINonThreadDatabaseConnection#setSessionType()
     * @see LCBJNIThreadDatabaseConnection#setSessionType()
     */
    private static final int CONNECTION_TYPE_NON_THREADED = 1;
    private static final int CONNECTION_TYPE_THREADED = 2;

    private static int defaultConnectionType = CONNECTION_TYPE_NON_THREADED;

    /**
     * Unlike sessionType, this can be overwritten at any time. Once a library has loaded, changing
     * it here does not change which library is loaded.
     */
    public static synchronized void setConnectionTypeThreaded() {
        defaultConnectionType = CONNECTION_TYPE_THREADED;
    }

    public static synchronized void setConnectionTypeNonThreaded() {
        defaultConnectionType = CONNECTION_TYPE_NON_THREADED;
    }

    /**
     * Called from the static initializer of LCBJNISocket. Loads the library of the default
     * connection type unless a session type has already been set.
     *
     * @see LCBJNISocket
     */
    public static synchronized void loadLibrary() {
        // If a subclass static block has already claimed the session type, its library is already
        // loaded, so this loads nothing. Otherwise touching the class of the default connection
        // type runs its static block, which claims that type.
        if (sessionType == SESSION_TYPE_UNKNOWN) {
            if (defaultConnectionType == CONNECTION_TYPE_THREADED) {
                LCBJNIThreadDatabaseConnection.loadLibrary();
            } else {
                LCBJNINonThreadDatabaseConnection.loadLibrary();
            }
        }
    }

    private native long connectImpl(String namespace, String user, String password);

    private native void disconnectImpl(long handle);

    private native long createNewImpl(long classHandle, String idStr);

    private native long openIdImpl(long classHandle, String oidStr, String concurrencyStr);

    private native long openIdImpl(long classHandle, String oidStr, String concurrencyStr,
                                   int concurrencyValue, int concurrencyDefault);

    private native void buildIndicesImpl(long classHandle, String className);

    private native void startTransactionImpl(long classHandle);

    private native void commitImpl(long classHandle);

    private native void rollbackImpl(long classHandle);

    private native int transactionLevelImpl(long classHandle);

    private native void setDefaultConcurrencyLevelImpl(long classHandle, int concurrencyLevel);

    private native int getDefaultConcurrencyLevelImpl(long classHandle);

    /**
     * Session framework.
     */
    protected static int sessionType = SESSION_TYPE_UNKNOWN;

    /**
     * Overridden by each subclass to reject connections whose flavour differs from sessionType.
     */
    protected void checkSessionType() throws GlobalsException{}

    /**
     * @return the current session type
     */
    public static int getSessionType(){
       return sessionType;
    }

}
