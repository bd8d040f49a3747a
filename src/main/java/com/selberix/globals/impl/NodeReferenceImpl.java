/*
 * Adapts a node reference from the ConnectionContext connection to the NodeReference interface,
 * forwarding every call to one delegate created in the constructor. The delegate holds the global
 * name and subscript list, so the no-argument get, set, kill and navigation methods act on
 * whatever setName, setSubscript and appendSubscript last left there. The varargs overloads pass
 * their subscripts straight through for that one call.
 */
package com.selberix.globals.impl;

import com.selberix.globals.ConnectionContext;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

public class NodeReferenceImpl implements NodeReference {

    /**
     * Assigned only in a constructor and never replaced, so one wrapper always addresses the same
     * underlying reference.
     */
    private NodeReference __impl;

    /**
     * The delegate starts without a global name or subscripts; set them with setName and the
     * subscript methods before addressing a node.
     */
    public NodeReferenceImpl() {
        this.__impl = ConnectionContext.getConnection().createNodeReference();
    }

    /**
     * Same as the no-argument form, but the delegate is created already bound to the given global
     * name.
     */
    public NodeReferenceImpl(String name) {
        this.__impl = ConnectionContext.getConnection().createNodeReference(name);
    }

    public void setName(String name) {
        __impl.setName(name);
    }

    public String getName() {
        return __impl.getName();
    }

    /**
     * A call with no arguments resolves to this form rather than the varargs one, because Java
     * tries fixed-arity overloads first; the same holds for every paired overload in this class.
     */
    public Object getObject() {
        return __impl.getObject();
    }

    /**
     * A lone Object[] argument is taken as the whole subscript array, not as one subscript, and
     * that same array reaches the delegate.
     */
    public Object getObject(Object... subscripts) {
        return __impl.getObject(subscripts);
    }

    public int getInt() {
        return __impl.getInt();
    }

    public int getInt(Object... subscripts) {
        return __impl.getInt(subscripts);
    }

    public long getLong() {
        return __impl.getLong();
    }

    public long getLong(Object... subscripts) {
        return __impl.getLong(subscripts);
    }

    public double getDouble() {
        return __impl.getDouble();
    }

    public double getDouble(Object... subscripts) {
        return __impl.getDouble(subscripts);
    }

    public String getString() {
        return __impl.getString();
    }

    public String getString(Object... subscripts) {
        return __impl.getString(subscripts);
    }

    public byte[] getBytes() {
        return __impl.getBytes();
    }

    public byte[] getBytes(Object... subscripts) {
        return __impl.getBytes(subscripts);
    }

    public ValueList getList() {
        return __impl.getList();
    }

    public ValueList getList(Object... subscripts) {
        return __impl.getList(subscripts);
    }

    /**
     * Overload resolution prefers this form for any ValueList argument, so getList(list) reuses
     * list instead of treating it as a subscript.
     */
    public ValueList getList(ValueList reuseList) {
        return __impl.getList(reuseList);
    }

    public ValueList getList(ValueList reuseList, Object... subscripts) {
        return __impl.getList(reuseList, subscripts);
    }

    /**
     * set(5) binds here and set(5L) to the long form, while set(5, "a") binds to the int varargs
     * form with "a" as the subscript.
     */
    public void set(int i) {
        __impl.set(i);
    }

    public void set(int i, Object... subscripts) {
        __impl.set(i, subscripts);
    }

    public void set(long l) {
        __impl.set(l);
    }

    public void set(long l, Object... subscripts) {
        __impl.set(l, subscripts);
    }

    public void set(double d) {
        __impl.set(d);
    }

    public void set(double d, Object... subscripts) {
        __impl.set(d, subscripts);
    }

    public void set(String s) {
        __impl.set(s);
    }

    /**
     * Returns the delegate's lock object, not this wrapper.
     */
    public Object syncLock() {
        return __impl.syncLock();
    }

    public void set(String s, Object... subscripts) {
        __impl.set(s, subscripts);
    }

    public void set(byte[] b) {
        __impl.set(b);
    }

    public void set(byte[] b, Object... subscripts) {
        __impl.set(b, subscripts);
    }

    /**
     * A ValueListImpl argument reaches the delegate as the wrapper object itself, not its inner
     * list.
     */
    public void set(ValueList l) {
        __impl.set(l);
    }

    public void set(ValueList l, Object... subscripts) {
        __impl.set(l, subscripts);
    }

    public void kill() {
        __impl.kill();
    }

    public void kill(Object... subscripts) {
        __impl.kill(subscripts);
    }

    public void killNode() {
        __impl.killNode();
    }

    public void killNode(Object... subscripts) {
        __impl.killNode(subscripts);
    }

    public long increment(int number) {
        return __impl.increment(number);
    }

    public long increment(int number, Object... subscripts) {
        return __impl.increment(number, subscripts);
    }

    public boolean exists() {
        return __impl.exists();
    }

    public boolean exists(Object... subscripts) {
        return __impl.exists(subscripts);
    }

    public boolean hasData() {
        return __impl.hasData();
    }

    public boolean hasData(Object... subscripts) {
        return __impl.hasData(subscripts);
    }

    public boolean hasSubnodes() {
        return __impl.hasSubnodes();
    }

    public boolean hasSubnodes(Object... subscripts) {
        return __impl.hasSubnodes(subscripts);
    }

    /**
     * Each append grows the delegate's subscript list by one; after appendSubscript(1) and
     * appendSubscript("b") on an empty list, the subscripts are 1 then "b".
     */
    public void appendSubscript(int i) {
        __impl.appendSubscript(i);
    }

    public void appendSubscript(long l) {
        __impl.appendSubscript(l);
    }

    public void appendSubscript(double d) {
        __impl.appendSubscript(d);
    }

    public void appendSubscript(String s) {
        __impl.appendSubscript(s);
    }

    /**
     * The position is forwarded unchanged, with no bounds check here.
     */
    public void setSubscript(int subscriptPosition, int value) {
        __impl.setSubscript(subscriptPosition, value);
    }

    public void setSubscript(int subscriptPosition, long value) {
        __impl.setSubscript(subscriptPosition, value);
    }

    public void setSubscript(int subscriptPosition, double value) {
        __impl.setSubscript(subscriptPosition, value);
    }

    public void setSubscript(int subscriptPosition, String value) {
        __impl.setSubscript(subscriptPosition, value);
    }

    public Object getObjectSubscript(int subscriptPosition) {
        return __impl.getObjectSubscript(subscriptPosition);
    }

    public int getIntSubscript(int subscriptPosition) {
        return __impl.getIntSubscript(subscriptPosition);
    }

    public long getLongSubscript(int subscriptPosition) {
        return __impl.getLongSubscript(subscriptPosition);
    }

    public double getDoubleSubscript(int subscriptPosition) {
        return __impl.getDoubleSubscript(subscriptPosition);
    }

    public String getStringSubscript(int subscriptPosition) {
        return __impl.getStringSubscript(subscriptPosition);
    }

    public int getSubscriptCount() {
        return __impl.getSubscriptCount();
    }

    public void setSubscriptCount(int num) {
        __impl.setSubscriptCount(num);
    }

    /**
     * Navigation works from the delegate's current subscripts, the same state the other
     * no-argument methods use, so walking and reading through one reference depend on each other.
     */
    public String nextSubscript() {
        return __impl.nextSubscript();
    }

    public String nextSubscript(Object... subscripts) {
        return __impl.nextSubscript(subscripts);
    }

    public String previousSubscript() {
        return __impl.previousSubscript();
    }

    public String previousSubscript(Object... subscripts) {
        return __impl.previousSubscript(subscripts);
    }

    public Object[] nextNodeSubscripts() {
        return __impl.nextNodeSubscripts();
    }

    public Object[] nextNodeSubscripts(Object... subscripts) {
        return __impl.nextNodeSubscripts(subscripts);
    }

    public Object[] previousNodeSubscripts() {
        return __impl.previousNodeSubscripts();
    }

    public Object[] previousNodeSubscripts(Object... subscripts) {
        return __impl.previousNodeSubscripts(subscripts);
    }

    /**
     * lockType and lockMode are plain ints forwarded unchanged; nothing here checks that they are
     * among the constants declared on NodeReference.
     */
    public void acquireLock(int lockType, int lockMode) {
        __impl.acquireLock(lockType, lockMode);
    }

    public void acquireLock(int lockType, int lockMode, Object... subscripts) {
        __impl.acquireLock(lockType, lockMode, subscripts);
    }

    public void releaseLock(int lockType, int releaseMode) {
        __impl.releaseLock(lockType, releaseMode);
    }

    public void releaseLock(int lockType, int releaseMode, Object... subscripts) {
        __impl.releaseLock(lockType, releaseMode, subscripts);
    }

    /**
     * Closes the delegate; the wrapper still points at it afterwards, so later calls go to the
     * closed reference.
     */
    public void close() {
        __impl.close();
    }

    public void setOption(int option, int value) {
        __impl.setOption(option, value);
    }

    public int getOption(int option) {
        return __impl.getOption(option);
    }
}
