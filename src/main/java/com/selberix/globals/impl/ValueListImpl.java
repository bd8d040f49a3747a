/*
 * Adapts a value list from the ConnectionContext connection to the ValueList interface, forwarding
 * each call to one delegate created by the constructor. Appends and sequential getNext reads both
 * go to that delegate, so its buffer and read position are shared by all callers of this instance.
 */
package com.selberix.globals.impl;

import com.selberix.globals.ConnectionContext;
import com.selberix.globals.ValueList;

import java.math.BigDecimal;

public class ValueListImpl implements ValueList {

    private ValueList __impl;

    public ValueListImpl() {
        this.__impl = ConnectionContext.getConnection().createList();
    }

    /**
     * Same as the default constructor but forwards bufferSize to createList unchanged.
     */
    public ValueListImpl(int bufferSize) {
        this.__impl = ConnectionContext.getConnection().createList(bufferSize);
    }

    public void append(String s) {
        __impl.append(s);
    }

    /**
     * append(5) binds here and append(Integer.valueOf(5)) to the boxed form; two or more values,
     * or a single Object[], bind to the varargs append.
     */
    public void append(int i) {
        __impl.append(i);
    }

    public void append(long l) {
        __impl.append(l);
    }

    public void append(double d) {
        __impl.append(d);
    }

    public void append(BigDecimal value) {
        __impl.append(value);
    }

    public void append(Integer i) {
        __impl.append(i);
    }

    public void append(Long l) {
        __impl.append(l);
    }

    public void append(Double d) {
        __impl.append(d);
    }

    public void append(byte[] b) {
        __impl.append(b);
    }

    /**
     * A ValueListImpl argument reaches the delegate as the wrapper object itself, not its inner
     * list.
     */
    public void append(ValueList list) {
        __impl.append(list);
    }

    public void append(Object... objects) {
        __impl.append(objects);
    }

    public String getNextString() {
        return __impl.getNextString();
    }

    public int getNextInt() {
        return __impl.getNextInt();
    }

    public long getNextLong() {
        return __impl.getNextLong();
    }

    public double getNextDouble() {
        return __impl.getNextDouble();
    }

    public BigDecimal getNextDecimal() {
        return __impl.getNextDecimal();
    }

    public byte[] getNextBytes() {
        return __impl.getNextBytes();
    }

    public ValueList getNextList() {
        return __impl.getNextList();
    }

    public ValueList getNextList(ValueList reuseList) {
        return __impl.getNextList(reuseList);
    }

    public Object getNextObject() {
        return __impl.getNextObject();
    }

    public Object getNextObject(boolean returnBytes) {
        return __impl.getNextObject(returnBytes);
    }

    public Object[] getAll() {
        return __impl.getAll();
    }

    public Object[] getAll(boolean returnBytes) {
        return __impl.getAll(returnBytes);
    }

    /**
     * The count goes straight to the delegate; no check for zero or negative counts happens here.
     */
    public void skipNext(int count) {
        __impl.skipNext(count);
    }

    public void resetToFirst() {
        __impl.resetToFirst();
    }

    public int length() {
        return __impl.length();
    }

    public void clear() {
        __impl.clear();
    }

    public void close() {
        __impl.close();
    }

    public Object syncLock() {
        return __impl.syncLock();
    }

}
