/*
 * Wraps a native value list known only by its handle. The append methods add elements at the end.
 * The getNext methods read from a cursor that advances one element per call, resetToFirst rewinds
 * it, and getAll rewinds and then reads everything. Conversion to numbers, text and bytes is done
 * in Java on top of nextImpl. Most cursor and append methods synchronize on this object, which
 * syncLock also returns. close frees the native list only when this object owns it.
 */
package com.selberix.globals.internal;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.ValueList;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * ValueList over a list held by the native library under a handle.
 */
public class ValueListJNI implements ValueList {

    /**
     * Becomes 0 after close.
     */
    private long __impl;
    /**
     * Session.createList passes true, so lists it creates are freed by their own close.
     */
    private final boolean owner;

    /**
     * @param listHandle the native list
     * @param owner true when closing this object frees the native list
     */
    public ValueListJNI(long listHandle, boolean owner) {
        this.__impl = listHandle;
        this.owner = owner;
    }

    /**
     * @return the native list handle
     */
    public long impl() {
        return __impl;
    }

    public synchronized void append(String value) {
        appendImpl(__impl, value);
    }

    public synchronized void append(int value) {
        appendImpl(__impl, value);
    }

    public synchronized void append(long value) {
        appendImpl(__impl, value);
    }

    public synchronized void append(double value) {
        appendImpl(__impl, value);
    }

    public synchronized void append(BigDecimal value) {
        appendImpl(__impl, value);
    }

    public synchronized void append(Integer value) {
        appendImpl(__impl, value);
    }

    public synchronized void append(Long value) {
        appendImpl(__impl, value);
    }

    public synchronized void append(Double value) {
        appendImpl(__impl, value);
    }

    public synchronized void append(byte[] value) {
        appendImpl(__impl, value);
    }

    public synchronized void append(ValueList value) {
        appendImpl(__impl, value);
    }

    public synchronized void append(Object... values) {
        // Each argument becomes one element, in argument order; for example, append("Ann", 34)
        // adds two elements.
        for (Object value : values) {
            appendImpl(__impl, value);
        }
    }

    public String getNextString() {
        // Passing false makes byte elements come back as UTF-8 text, and an undefined element
        // stays null.
        Object value = getNextObject(false);
        return value == null ? null : value.toString();
    }

    public int getNextInt() {
        // BigDecimal.intValue drops any fraction, so "3.9" gives 3, and it keeps only the low 32
        // bits of a larger value.
        return getNextDecimal().intValue();
    }

    public long getNextLong() {
        return getNextDecimal().longValue();
    }

    public double getNextDouble() {
        return getNextDecimal().doubleValue();
    }

    /**
     * Numbers and numeric strings convert; an undefined element or any other text is refused.
     */
    public BigDecimal getNextDecimal() {
        String value = getNextString();
        try {
            // A null from an undefined element throws NullPointerException, and text such as
            // "12abc" throws NumberFormatException. Both are caught as RuntimeException and
            // reported as GlobalsException, after the cursor has already moved past the element.
            return new BigDecimal(value);
        } catch (RuntimeException e) {
            throw new GlobalsException("List element is not a number: " + value);
        }
    }

    public byte[] getNextBytes() {
        Object value = getNextObject(true);
        // Text elements are encoded as UTF-8, and byte elements are returned as they are.
        return value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
    }

    public synchronized ValueList getNextList() {
        // A null reuse argument makes the native side return a new list.
        return (ValueList) nextImpl(__impl, null);
    }

    /**
     * Fills value with the next element, which must be a list.
     */
    public synchronized ValueList getNextList(ValueList value) {
        // Null is refused here because a null reuse argument to nextImpl means "create a new list"
        // instead of filling the caller's list.
        if (value == null) {
            throw new GlobalsException("getNextList: Cannot reuse null ValueList");
        }
        return (ValueList) nextImpl(__impl, value);
    }

    /**
     * Same as getNextObject(true).
     */
    public Object getNextObject() {
        return getNextObject(true);
    }

    /**
     * @param keepType true returns byte elements as byte[], false as String
     */
    public synchronized Object getNextObject(boolean keepType) {
        Object value = nextImpl(__impl, null);
        if (!keepType && value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value;
    }

    public Object[] getAll() {
        return getAll(true);
    }

    /**
     * Reads every element from the first one on and leaves the list at its end.
     */
    public synchronized Object[] getAll(boolean keepOriginalDataTypes) {
        // Rewinding first makes the result independent of where the cursor was, and length is then
        // read to size the array with one slot per element.
        resetToFirst();
        Object[] all = new Object[length()];
        for (int i = 0; i < all.length; i++) {
            all[i] = getNextObject(keepOriginalDataTypes);
        }
        return all;
    }

    public synchronized void skipNext(int value) {
        skipImpl(__impl, value);
    }

    public synchronized void resetToFirst() {
        resetImpl(__impl);
    }

    public synchronized int length() {
        return lengthImpl(__impl);
    }

    public synchronized void clear() {
        clearImpl(__impl);
    }

    public synchronized void close() {
        if (owner) {
            closeImpl(__impl);
        }
        // The handle is zeroed whether or not it was freed, so impl returns 0 afterwards.
        __impl = 0;
    }

    public Object syncLock() {
        return this;
    }

    native void appendImpl(long impl, Object value);
    native Object nextImpl(long impl, ValueList reuse);
    native void skipImpl(long impl, int count);
    native void resetImpl(long impl);
    native int lengthImpl(long impl);
    native void clearImpl(long impl);
    native void closeImpl(long impl);
}
