package com.selberix.globals;

/**
 * The NodeReference interface provides the functionality to set and read values in a global,
 * kill nodes in a global, and navigate its subscripts.
 * <p>
 * Subscripts can be set on the reference with setSubscript or appendSubscript, or passed
 * directly to the methods that accept subscripts:
 * <pre>
 * NodeReference ref = connection.createNodeReference();
 * ref.setName("^myglobal");
 * ref.setSubscript(1, "b");
 * ref.appendSubscript(3);
 * </pre>
 */
public interface NodeReference {
    /**
     * The lock constants are plain int codes 101 to 107. The compiler does not check which
     * parameter a code is passed to, so a lock code given as a mode still compiles.
     */
    public static final int SHARED_LOCK = 101;
    public static final int EXCLUSIVE_LOCK = 102;
    public static final int LOCK_INCREMENTALLY = 103;
    public static final int LOCK_NON_INCREMENTALLY = 104;
    public static final int RELEASE_IMMEDIATELY = 105;
    public static final int RELEASE_AT_TRANSACTION_END = 106;
    /**
     * LOCK_TIMEOUT is 107, inside the code range, while NO_LOCK_TIMEOUT (-1) and
     * DEFAULT_LOCK_TIMEOUT (10) lie outside it.
     */
    public static final int LOCK_TIMEOUT = 107;
    public static final int NO_LOCK_TIMEOUT = -1;
    public static final int DEFAULT_LOCK_TIMEOUT = 10;

    // Configuring a reference
    /**
     * Sets the name of the global for the current reference.
     * @param name - Name of global NodeReference to set.
     */
    void setName(String name);
    /**
     * Returns the name of a global reference set for this NodeReference.
     * @return String - Global reference name
     */
    String getName();
    /**
     * Retrieves the value of the node identified by the subscript instance variable
     * @return Object - value from node;
     */
    Object getObject();
    /**
     * Retrieves the value of the node identified by the given subscripts.
     * @param optionalSubscripts
     * @return Object - value from node
     */
    Object getObject(Object... optionalSubscripts);
    /**
     * Retrieves the value of the node identified by the current subscripts as an int.
     */
    int getInt();

    /**
     * Each varargs getter takes subscripts for this call only, as in the documented getObject
     * pair. A call with no arguments picks the no-argument overload instead.
     */
    int getInt(Object... optionalSubscripts);

    /**
     * Reads the node at the reference's current subscripts, as a long.
     */
    long getLong();

    long getLong(Object... optionalSubscripts);

    /**
     * Reads the node at the reference's current subscripts, as a double.
     */
    double getDouble();

    double getDouble(Object... optionalSubscripts);

    /**
     * Reads the node at the reference's current subscripts, as a String.
     */
    String getString();

    String getString(Object... optionalSubscripts);

    /**
     * Reads the node at the reference's current subscripts, as a byte array.
     */
    byte[] getBytes();

    byte[] getBytes(Object... optionalSubscripts);

    /**
     * Reads the node at the reference's current subscripts, as a ValueList.
     */
    ValueList getList();

    ValueList getList(Object... optionalSubscripts);

    /**
     * Takes an existing ValueList; callers use the returned list.
     */
    ValueList getList(ValueList list);

    /**
     * A ValueList in first position always selects this overload, so a ValueList cannot serve as
     * the lone subscript of getList(Object...).
     */
    ValueList getList(ValueList list, Object... optionalSubscripts);
    /**
     * Stores an int in the current node.
     * @param value
     */
    void set(int value);
    /**
     * Stores an int in the node identified by the given subscripts.
     * @param value
     * @param optionalSubscripts
     */
    void set(int value, Object... optionalSubscripts);
    /**
     * Stores a Long value in a global
     * @param value
     */
    void set(long value);

    /**
     * Stores a long in the node named by subscripts; set(5L) with no subscripts picks set(long)
     * instead.
     */
    void set(long value, Object... optionalSubscripts);
    /**
     * Stores a Double value in a global
     * @param value
     */
    void set(double value);

    /**
     * Stores a double in the node named by subscripts.
     */
    void set(double value, Object... optionalSubscripts);
    /**
     * Stores a String value in a global
     * @param value
     */
    void set(String value);

    /**
     * Stores s in the node named by subscripts. For set("x", 1), the 1 becomes a subscript, not
     * part of the value.
     */
    void set(String s, Object... subscripts);

    /**
     * lockType and lockMode are int codes from the constants above. This form works on the
     * reference's current subscripts.
     */
    void acquireLock(int lockType, int lockMode);

    /**
     * Same as acquireLock(int, int) but targets the given subscripts.
     */
    void acquireLock(int lockType, int lockMode, Object... subscripts);

    /**
     * releaseMode is an int code from the constants above. This form works on the reference's
     * current subscripts.
     */
    void releaseLock(int lockType, int releaseMode);

    /**
     * Same as releaseLock(int, int) but targets the given subscripts.
     */
    void releaseLock(int lockType, int releaseMode, Object... subscripts);
    /**
     * Stores a byte array in the node identified by the given subscripts.
     * @param b
     * @param subscripts
     */
    void set(byte[] b, Object... subscripts);
    /**
     * Stores a byte array in a global node.
     * @param b
     */
    void set(byte[] b);
    /**
     * Stores a ValueList in a global node.
     * @param value
     */
    void set(ValueList value);
    /**
     * Stores a ValueList in the node identified by the given subscripts.
     * @param value
     */
    void set(ValueList value, Object... subscripts);
    /**
     * Kills the node and all its subnodes identified by the instance variable subscript.
     */
    void kill();
    /**
     * Kills the node and all its subnodes identified by the current subscripts.
     */
    void kill(Object... optionalSubscripts);
    /**
     * Kills data on the node identified by the instance variable subscript. This call preserves
     * all of the node's subnodes.
     */
    void killNode();
    /**
     * Kills data on the node identified by the current subscript. This call preserves all of
     * the node's subnodes.
     */
    void killNode(Object... subscripts);
    /**
     * Increments the contents of the global node identified by the instance variable subscript.
     * @param value
     * @return
     */
    long increment(int value);
    /**
     * Increments the contents of the global node identified by the current subscripts
     * @param value
     * @return
     */
    long increment(int value, Object... subscripts);
    /**
     * Used to determine if a node exists in the global.
     * @return True for if node exists otherwise false;
     */
    boolean exists();
    /**
     * Used to determine if a node exists. The values specified in subscripts are used for this reference
     * for the duration of this call.
     * @param subscripts
     * @return True for if node exists otherwise false;
     */
    boolean exists(Object... subscripts);
    /**
     * Used to determine if there is data stored in the node pointed to by the subscript.
     * @return True if the node has data, otherwise false;
     */
    boolean hasData();
    /**
     * Used to determine if there is data stored in the node pointed to by the subscripts
     * @param subscripts
     * @return True if the node has data, otherwise false;
     */
    boolean hasData(Object... subscripts);
    /**
     * Used to determine whether or not a node has subnodes defined and accessible from it.
     * @return True if subnodes exist
     */
    boolean hasSubnodes();
    /**
     * Used to determine whether or not a node has subnodes defined and accessible form the supplied subscripts.
     * @param subscripts
     * @return True if subnodes exist
     */
    boolean hasSubnodes(Object... subscripts);
  
   
    /**
     * Adds an int value to the subscript list.
     * @param value
     */
    void appendSubscript(int value);
    /**
     * Adds an long value to the subscript list.
     * @param value
     */
    void appendSubscript(long value);
    /**
     * Adds an double value to the subscript list.
     * @param value
     */
    void appendSubscript(double value);
    /**
     * Adds an String value to the subscript list.
     * @param value
     */
    void appendSubscript(String value);
    /**
     * Sets the subscript at the given position to an int value.
     * @param subscriptPosition
     * @param value
     */
   
    void setSubscript(int subscriptPosition, int value);
    /**
     * Sets the subscript at the given position to a long value.
     * @param subscriptPosition
     * @param value
     */
    void setSubscript(int subscriptPosition, long value);
    /**
     * Sets the subscript at the given position to a double value.
     * @param subscriptPosition
     * @param value
     */
    void setSubscript(int subscriptPosition, double value);
    /**
     * Sets the subscript at the given position to a String value.
     * @param subscriptPosition
     * @param value
     */
    void setSubscript(int subscriptPosition, String value);
    /**
     * Retrieves a subscript from the subscript list at subscriptPosition; the value is returned as an object.
     * @param subscriptPosition
     * @return
     */
    Object getObjectSubscript(int subscriptPosition);
    /**
     * Retrieves a subscript from the subscript list at subscriptPosition; the value is returned as an int.
     * @param subscriptPosition
     * @return
     */
    int getIntSubscript(int subscriptPosition);
    /**
     * Retrieves a subscript from the subscript list at subscriptPosition; the value is returned as a long.
     * @param subscriptPosition
     * @return
     */
    long getLongSubscript(int subscriptPosition);
    /**
     * Retrieves a subscript from the subscript list at subscriptPosition; the value is returned as a double.
     * @param subscriptPosition
     * @return
     */
    double getDoubleSubscript(int subscriptPosition);
    /**
     * Retrieves a subscript from the subscript list at subscriptPosition; the value is returned as a String
     * @param subscriptPosition
     * @return
     */
    String getStringSubscript(int subscriptPosition);
    /**
     * Retrieves the number of slots in the subscript list that are currently in use
     * @return
     */
    int getSubscriptCount();
    /**
     * Sets the number of slots in the subscript list that will be exposed.
     * @param num
     */
    void setSubscriptCount(int num);
    /**
     * Returns the next subscript value at the current level.
     * @return Returns the next subscript's value.
     */
    String nextSubscript();
    /**
     *
     * @return Returns the next subscript's value.
     */
    String nextSubscript(Object... subscripts);
    /**
     * Returns the previous subscript value at the current level.
     * @return Returns the previous subscript's value.
     */
    String previousSubscript();
    /**
     *
     * @return Returns the previous subscript's value.
     */
    String previousSubscript(Object... subscripts);
    /**
     * @return Returns the complete subscript stack pointing to the next node in the storage tree.
     */
    Object[] nextNodeSubscripts();
    /**
     * @param subscripts
     * @return Returns the complete subscript stack pointing to the next node in the storage tree.
     */
    Object[] nextNodeSubscripts(Object... subscripts);
    /**
     * @return Returns the complete subscript stack pointing to the previous node in the storage tree.
     */
    Object[] previousNodeSubscripts();
    /**
     * @param subscripts
     * @return Returns the complete subscript stack pointing to the previous node in the storage tree.
     */
    Object[] previousNodeSubscripts(Object... subscripts);
    /**
     * Closes this reference and releases its resources.
     */
    void close();
    /**
     * Sets an option on this reference.
     * @param option The option to set.
     * @param value  The value to set for the option.
     */
    void setOption(int option, int value);
    /**
     * Gets an option of this reference.
     * @param option The option to read.
     * @return The value of the option.
     */
    int getOption(int option);
    /**
     * Provides a shared object to synchronize activity when a connection is running multiple activity in separate
     * threads.  To do this you must lock the object by placing calls for shared objects in a synchronized block,
     * as shown here:
     *
     * <p>
     * synchronized(c.syncLock()) <p>
     * { <p>
     * //Methods using the class it is locked from being called by another thread trying to operate<p>
     * //on the same shared object until its finished with it.<p>
     * }<p>
     */
    Object syncLock();
}
