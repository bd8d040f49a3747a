/*
 * Adapts the connection held by ConnectionContext to the Connection interface by forwarding every
 * call unchanged to one delegate captured at construction. No method adds behavior, so namespace,
 * transaction levels and locks all live in that delegate, and any two wrappers built while the
 * context returns the same connection share them. Objects created here are the delegate's own, not
 * this package's wrappers.
 */
package com.selberix.globals.impl;

import com.selberix.globals.Connection;
import com.selberix.globals.ConnectionContext;
import com.selberix.globals.GlobalsDirectory;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

public class ConnectionImpl implements Connection {

    /**
     * Set once in the constructor and never reassigned, so later results of
     * ConnectionContext.getConnection() do not reach an existing wrapper.
     */
    private Connection __impl;

    /**
     * Whatever getConnection() returns is kept as is; a null result surfaces only as a
     * NullPointerException on the first forwarded call.
     */
    public ConnectionImpl() {
        this.__impl = ConnectionContext.getConnection();
    }

    public void connect() {
        __impl.connect();
    }

    public void connect(String namespace, String user, String password) {
        __impl.connect(namespace, user, password);
    }

    public void close() {
        __impl.close();
    }

    /**
     * Returns whatever the delegate's syncLock() returns, not this wrapper, so callers should
     * synchronize on that object rather than on the wrapper.
     */
    public Object syncLock() {
        return __impl.syncLock();
    }

    public boolean isConnected() {
        return __impl.isConnected();
    }

    public void setNamespace(String namespace) {
        __impl.setNamespace(namespace);
    }

    public String getNamespace() {
        return __impl.getNamespace();
    }

    public void startTransaction() {
        __impl.startTransaction();
    }

    public void commit() {
        __impl.commit();
    }

    public void rollback() {
        __impl.rollback();
    }

    /**
     * The level count is forwarded unchanged; no range check happens here.
     */
    public void rollback(int levelCount) {
        __impl.rollback(levelCount);
    }

    public int transactionLevel() {
        return __impl.transactionLevel();
    }

    public void releaseAllLocks() {
        __impl.releaseAllLocks();
    }

    public NodeReference createNodeReference() {
        return __impl.createNodeReference();
    }

    public NodeReference createNodeReference(String name) {
        return __impl.createNodeReference(name);
    }

    public ValueList createList()
    {
        return __impl.createList();
    }

    public ValueList createList(int bufferSize) {
        return __impl.createList(bufferSize);
    }

    public GlobalsDirectory createGlobalsDirectory() {
        return __impl.createGlobalsDirectory();
    }

    /**
     * Varargs arrive as an array and are passed on as that same array, so the delegate sees
     * exactly the arguments given here; an explicit null array is forwarded as null.
     */
    public Object callFunction(String functionName, String routineName, Object... args) {
        return __impl.callFunction(functionName, routineName, args);
    }

    public Object callBytesFunction(String functionName, String routineName, Object... args) {
        return __impl.callBytesFunction(functionName, routineName, args);
    }

    public Object callListFunction(String functionName, String routineName, Object... args) {
        return __impl.callListFunction(functionName, routineName, args);
    }

    public void callProcedure(String procedureName, String routineName, Object... args) {
        __impl.callProcedure(procedureName, routineName, args);
    }

    public Object callClassMethod(String className, String methodName, Object... args) {
        return __impl.callClassMethod(className, methodName, args);
    }

    public Object callBytesClassMethod(String className, String methodName, Object... args) {
        return __impl.callBytesClassMethod(className, methodName, args);
    }

    public Object callListClassMethod(String className, String methodName, Object... args) {
        return __impl.callListClassMethod(className, methodName, args);
    }

    public void callVoidClassMethod(String className, String methodName, Object... args) {
        __impl.callVoidClassMethod(className, methodName, args);
    }

    public String getProductVersion() {
        return __impl.getProductVersion();
    }
}
