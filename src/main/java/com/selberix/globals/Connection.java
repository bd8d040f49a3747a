package com.selberix.globals;

/**
 * This class is used to establish a connection to the InterSystems IRIS Data Platform
 * server and provides methods to create instances of other
 * interfaces in this package.
 */
public interface Connection {
    /**
     * Establishes a connection. The connection remains open until close() is called or the
     * application terminates. Once connected, other methods can be used to operate on data
     * stored in InterSystems IRIS.
     */
    void connect();
    /**
     * Establishes a connection. The connection remains open until close() is called or the
     * application terminates. Once connected, other methods can be used to operate on data
     * stored in InterSystems IRIS.
     * @param namespace - namespace in which the connection operates
     * @param user - Username used to authenticate to InterSystems IRIS
     * @param password - Password used to authenticate to InterSystems IRIS
     */
    void connect(String namespace, String user, String password);
    /**
     * Closes the connection to the InterSystems IRIS server and de-allocates all resources
     * used by the associated Connection object.
     */
    void close();
    /**
     * Provides a shared object to synchronize activity when a connection is running multiple activities in separate
     * threads.  To do this you must lock the object by placing calls for shared objects in a synchronized block,
     * as shown here:
     *
     * <pre>
     * // Connections c;
     * synchronized(c.syncLock()) {
     *    // Methods using the class it is locked from being called by another thread trying to operate on the same
     *    // shared object until its finished with it.
     * }
     * </pre>
     */
    Object syncLock();
    /**
     * Deterimes whether or not there is a connection to the InterSystems IRIS server.
     * @return boolean - True if connected; false otherwise.
     */
    boolean isConnected();
    /**
     * Sets the current namespace for routines and global methods to the value specified. Before
     * routines can run in a specific namespace, you must use setNamespace() to make that namespace
     * active. This namespace is valid until either setNamespace() is called again, or close() is
     * called to close the connection.
     * @param namespace - Name of the namespace to make the active namespace.
     */
    void setNamespace(String namespace);
    /**
     * Retrieves the namespace currently in use by the server.
     * @return String - Namespace currently in use.
     */
    String getNamespace();
    /**
     * Starts a transaction. As is typical in transactional systems, any changes made since the
     * last call to startTransaction() are committed or rolled back as a group.
     */
    void startTransaction();
    /**
     * Commits the current transaction.
     */
    void commit();
    /**
     * Rollback the current transaction.
     */
    void rollback();
    /**
     * Rollback a number of transaction levels.
     */
    void rollback(int levelCount);
    /**
     * Checks transaction level.
     */
    int transactionLevel();
    /**
     * Reset transaction state - releases all locks and transactions from all levels.
     */
    void releaseAllLocks();
    /**
     * Creates a NodeReference instance. The NodeReference has no set global-name or subscripts. These may be set
     * in subsequent calls.
     * @return Global NodeReference instance
     */
    NodeReference createNodeReference();
    /**
     * Creates a NodeReference instance that references a specific (unsubscripted) global name.
     * @param name - Global NodeReference name.
     * @return NodeReference instance
     */
    NodeReference createNodeReference(String name);
    /**
     * Creates a ValueList instance.
     * @return ValueList instance
     */
    ValueList createList();
    /**
     * Creates a ValueList instance whose internal data buffer is bufferSize bytes in length.
     * @return ValueList instance
     */
    ValueList createList(int bufferSize);
    /**
     * Creates a GlobalsDirectory instance for browsing the list of persistent global names in the current namespace.
     * @return GlobalsDirectory instance
     */
    GlobalsDirectory createGlobalsDirectory();

    /**
     * Calls functionName in routineName with args in order. The result is typed only as Object, so
     * callers cast it. An Object[] passed alone becomes args itself, not a single argument.
     */
    Object callFunction(String functionName, String routineName, Object... args);

    /**
     * Same call shape as callFunction; only the name differs.
     */
    Object callBytesFunction(String functionName, String routineName, Object... args);

    /**
     * Same call shape as callFunction; only the name differs.
     */
    Object callListFunction(String functionName, String routineName, Object... args);

    /**
     * Same call shape as callFunction but returns nothing, so any value the procedure produces is
     * not available here.
     */
    void callProcedure(String procedureName, String routineName, Object... args);

    /**
     * Calls methodName on className with args in order, and the result is typed only as Object. An
     * Object[] passed alone becomes args itself.
     */
    Object callClassMethod(String className, String methodName, Object... args);

    /**
     * Same call shape as callClassMethod; only the name differs.
     */
    Object callBytesClassMethod(String className, String methodName, Object... args);

    /**
     * Same call shape as callClassMethod; only the name differs.
     */
    Object callListClassMethod(String className, String methodName, Object... args);

    /**
     * Same call shape as callClassMethod but returns nothing.
     */
    void callVoidClassMethod(String className, String methodName, Object... args);
    /**
     * Provides access to name of the product and version running on the specified Connection
     */
    String getProductVersion();
}
