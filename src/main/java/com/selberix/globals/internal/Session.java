package com.selberix.globals.internal;

import com.selberix.globals.Connection;
import com.selberix.globals.GlobalsDirectory;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

/**
 * A connection to the database server through the native library. A process uses one flavour:
 * NonThreadSpecificSession (one connection shared by all threads) or ThreadSpecificSession (one
 * connection per thread); the first flavour to load its library claims the process.
 */
public abstract class Session implements Connection {

    public static final int SESSION_TYPE_UNKNOWN = 0;
    public static final int SESSION_TYPE_NON_THREAD_SPECIFIC = 1;
    public static final int SESSION_TYPE_THREAD_SPECIFIC = 2;

    /**
     * The kind codes passed to callImpl. They pick the call form and the result type.
     */
    private static final int FUNCTION = 0, BYTES_FUNCTION = 1, LIST_FUNCTION = 2, PROCEDURE = 3,
        CLASS_METHOD = 4, BYTES_CLASS_METHOD = 5, LIST_CLASS_METHOD = 6, VOID_CLASS_METHOD = 7;

    /**
     * Message of the UnsatisfiedLinkError met while loading the native library, null when it loaded.
     */
    public static String unsatisfiedLinkError;

    /**
     * Changed only by claim, and only away from UNKNOWN, so the flavour is fixed for the life of
     * the process.
     */
    private static int sessionType = SESSION_TYPE_UNKNOWN;

    /**
     * Handle of the server connection, 0 while not connected.
     */
    protected long handle;

    /**
     * Set once by the subclass. It picks the connection that new references are bound to.
     */
    private final boolean threadSpecific;

    Session(boolean threadSpecific) {
        this.threadSpecific = threadSpecific;
    }

    /**
     * @return the session flavour claimed by the process, SESSION_TYPE_UNKNOWN before any
     */
    public static int getSessionType() {
        return sessionType;
    }

    /**
     * Claims the process for a flavour and loads its library, unless a flavour is claimed already.
     * A failed load is kept in unsatisfiedLinkError.
     *
     * @return true when this call claimed the process and the library loaded
     */
    static synchronized boolean claim(int type, String library) {
        if (sessionType == SESSION_TYPE_UNKNOWN) {
            // The flavour is set before the load. A failed load still claims the process, and no
            // later call retries the load.
            sessionType = type;
            try {
                System.loadLibrary(library);
                return true;
            } catch (UnsatisfiedLinkError e) {
                // Kept for ConnectionContext, which throws it on every getConnection.
                unsatisfiedLinkError = e.getMessage();
            }
        }
        return false;
    }

    /**
     * Connects to the default namespace.
     */
    public void connect() {
        // The default namespace is "USER", with an empty user and an empty password.
        connect("USER", "", "");
    }

    public synchronized void connect(String namespace, String user, String password) {
        // processWide is the inverse of threadSpecific. The handle replaces any earlier one.
        handle = connectImpl(namespace, user, password, !threadSpecific);
    }

    public synchronized void close() {
        closeImpl(handle);
        // Cleared so that isConnected turns false.
        handle = 0;
    }

    public Object syncLock() {
        // This is the monitor of the synchronized methods, so outside code can hold it to shut
        // them out.
        return this;
    }

    public boolean isConnected() {
        return handle != 0;
    }

    public synchronized void setNamespace(String namespace) {
        setNamespaceImpl(handle, namespace);
    }

    public synchronized String getNamespace() {
        return getNamespaceImpl(handle);
    }

    public synchronized void startTransaction() {
        startTransactionImpl(handle);
    }

    public synchronized void commit() {
        commitImpl(handle);
    }

    /**
     * Rolls back every level of the current transaction.
     */
    public synchronized void rollback() {
        // Integer.MAX_VALUE as the level count stands for every level.
        rollbackImpl(handle, Integer.MAX_VALUE);
    }

    public synchronized void rollback(int levelCount) {
        rollbackImpl(handle, levelCount);
    }

    public synchronized int transactionLevel() {
        return transactionLevelImpl(handle);
    }

    public synchronized void releaseAllLocks() {
        releaseAllLocksImpl(handle);
    }

    /**
     * A thread-specific session binds its references to its own connection; the others use the
     * process connection.
     */
    public NodeReference createNodeReference() {
        // The handle is copied when the reference is made. In the thread-specific flavour,
        // references must be made after connect.
        return threadSpecific ? new NodeReferenceJNI(handle) : new NodeReferenceJNI();
    }

    public NodeReference createNodeReference(String name) {
        return threadSpecific ? new NodeReferenceJNI(handle, name) : new NodeReferenceJNI(name);
    }

    public ValueList createList() {
        // true: this object owns the native list, and close frees it.
        return new ValueListJNI(createListImpl(handle), true);
    }

    /**
     * The list grows as needed, so the size is only a hint.
     */
    public ValueList createList(int bufferSize) {
        // bufferSize is ignored.
        return createList();
    }

    public GlobalsDirectory createGlobalsDirectory() {
        // The directory copies the current handle, so it must be made after connect.
        return new GlobalsDirectoryJNI(handle);
    }

    public Object callFunction(String functionName, String routineName, Object... args) {
        return callImpl(handle, FUNCTION, functionName, routineName, args);
    }

    public Object callBytesFunction(String functionName, String routineName, Object... args) {
        return callImpl(handle, BYTES_FUNCTION, functionName, routineName, args);
    }

    public Object callListFunction(String functionName, String routineName, Object... args) {
        return callImpl(handle, LIST_FUNCTION, functionName, routineName, args);
    }

    public void callProcedure(String procedureName, String routineName, Object... args) {
        callImpl(handle, PROCEDURE, procedureName, routineName, args);
    }

    public Object callClassMethod(String className, String methodName, Object... args) {
        return callImpl(handle, CLASS_METHOD, className, methodName, args);
    }

    public Object callBytesClassMethod(String className, String methodName, Object... args) {
        return callImpl(handle, BYTES_CLASS_METHOD, className, methodName, args);
    }

    public Object callListClassMethod(String className, String methodName, Object... args) {
        return callImpl(handle, LIST_CLASS_METHOD, className, methodName, args);
    }

    public void callVoidClassMethod(String className, String methodName, Object... args) {
        callImpl(handle, VOID_CLASS_METHOD, className, methodName, args);
    }

    public String getProductVersion() {
        return getProductVersionImpl(handle);
    }

    native long connectImpl(String namespace, String user, String password, boolean processWide);
    native void closeImpl(long handle);
    native void setNamespaceImpl(long handle, String namespace);
    native String getNamespaceImpl(long handle);
    native void startTransactionImpl(long handle);
    native void commitImpl(long handle);
    native void rollbackImpl(long handle, int levelCount);
    native int transactionLevelImpl(long handle);
    native void releaseAllLocksImpl(long handle);
    native long createListImpl(long handle);
    native Object callImpl(long handle, int kind, String name, String routine, Object[] args);
    native String getProductVersionImpl(long handle);
}
