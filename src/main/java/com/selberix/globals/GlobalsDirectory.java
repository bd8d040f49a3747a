package com.selberix.globals;

/**
 * This interface extends the functionality of Connection so it can browse the list of global names
 * stored in InterSystems IRIS.
 */
public interface GlobalsDirectory {
    /**
     * Retrieves the next global name in the directory list of data in the current namespace.
     */
    String nextGlobalName();
    /**
     * Retrieves the global name that follows the one specified in the directory list.
     * @param globalName - The global name to start from.
     */
    String nextGlobalName(String globalName);
    /**
     * Retrieves the previous global name in the directory list of data in the current namespace.
     */
    String previousGlobalName();
    /**
     * Retrieves the global name that precedes the one specified in the directory list.
     * @param globalName - The global name to start from.
     */
    String previousGlobalName(String globalName);
    /**
     * Sets the logical placeholder in the list of globals to the beginning of the list of all globals
     * stored in InterSystems IRIS in the curretly active namespace. After being refreshed, the next call
     * to nextGlobalName() will retrieve the first global in the list of names.
     */
    void refresh();
    /**
     * Closes this directory and releases its resources. If used, this method should be the last
     * method to be called before ending an application using GlobalsDirectory methods.
     */
    void close();
    /**
     * Provides a shared object to synchronize activity when a connection is running multiple activities
     * in separate threads.  To do this you must lock the object by placing calls for shared objects in a
     * synchronized block, as shown here: <br>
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
}
