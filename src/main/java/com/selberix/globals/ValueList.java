package com.selberix.globals;

import java.math.BigDecimal;

/**
 * The ValueList interface provides the ability to work with lists that mix different types of data elements
 * together into a buffer, which can then be stored in a global.
 */
public interface ValueList {

    /**
     * A single String picks this overload over append(Object...). A bare null literal matches
     * several reference overloads and does not compile.
     */
    void append(String value);

    void append(int value);

    void append(long value);

    void append(double value);

    void append(BigDecimal value);

    /**
     * Boxed overloads are picked for Integer, Long and Double arguments; the primitive forms get
     * int, long and double.
     */
    void append(Integer value);

    void append(Long value);

    void append(Double value);

    void append(byte[] value);

    /**
     * Appends another ValueList as one element.
     */
    void append(ValueList value);

    /**
     * A lone Object[] argument is taken as the values array itself, not as one element.
     */
    void append(Object... values);

    // Retrieving values from lists into local variables
    String getNextString();

    /**
     * Each getNext call reads one element and moves past it; resetToFirst rewinds to the start.
     */
    int getNextInt();

    long getNextLong();

    double getNextDouble();

    BigDecimal getNextDecimal();

    byte[] getNextBytes();

    ValueList getNextList();

    ValueList getNextList(ValueList value);

    Object getNextObject();

    /**
     * The flag picks a variant of getNextObject(); the meaning of each setting is up to the
     * implementation.
     */
    Object getNextObject(boolean keepType);

    Object[] getAll();

    /**
     * Reads the elements into one array.
     */
    Object[] getAll(boolean keepOriginalDataTypes);
    // List management
    /**
     * Skips the next elements stored in the list.
     * @param value number of elements to skip
     */
    void skipNext(int value);

    /**
     * Resets the internalBuffer to the position of the beginning of the first element in the list. This allows
     * the ValueList to be "re-read" from the beginning.
     */
    void resetToFirst();

    /**
     * Gets the length of the ValueList.
     */
    int length();

    /**
     * Clears all the elements in the ValueList.
     */
    void clear();

    /**
     * Closes the ValueList and releases its resources.
     */
    void close();

    /**
     * Provides a shared object to synchronize activity when a connection is running multiple activity in separate threads.
     */
    Object syncLock();

}
