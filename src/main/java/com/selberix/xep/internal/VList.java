package com.selberix.xep.internal;

import com.selberix.xep.XEPException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * A list of typed values encoded in one byte array: the format of every object record and id list
 * the server stores. Each element is a type byte followed by its value; strings, byte arrays,
 * decimals and nested lists carry a 4-byte length first.
 */
public final class VList {

    /**
     * Each of these codes is the first byte of an element in stored records. Reading depends on
     * each code keeping its value.
     */
    private static final byte NULL = 0, INT = 1, LONG = 2, DOUBLE = 3, STRING = 4, BYTES = 5, BOOLEAN = 6,
        SHORT = 7, BYTE = 8, FLOAT = 9, CHAR = 10, DECIMAL = 11, DATE = 12, LIST = 13;

    private final Charset charset;
    private byte[] data;
    private int length;
    private int position;
    private boolean aux;

    /**
     * A list that reads the elements in byteArray.
     *
     * @param isUnicode strings are UTF-8 when true, ISO-8859-1 otherwise
     * @param locale the server's locale; the charset follows isUnicode alone
     */
    public VList(byte[] byteArray, boolean isUnicode, String locale) {
        this(isUnicode, locale);
        setAuxList(byteArray);
    }

    public VList(boolean isUnicode, String locale) {
        charset = isUnicode ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        data = new byte[256];
    }

    /**
     * Points the list at byteArray, from its first element on.
     */
    public void setAuxList(byte[] byteArray) {
        // The array is borrowed, not copied. aux makes ensure and clear leave it unchanged.
        data = byteArray;
        length = byteArray.length;
        position = 0;
        aux = true;
    }

    public void clear() {
        // A borrowed array is dropped rather than reused, so the caller's bytes are never
        // overwritten.
        if (aux) {
            data = new byte[256];
            aux = false;
        }
        length = 0;
        position = 0;
    }

    /**
     * @return the number of bytes the elements take
     */
    public int getLength() {
        return length;
    }

    /**
     * @return the backing array, valid up to getLength()
     */
    public byte[] getData() {
        return data;
    }

    public byte[] copyData() {
        return Arrays.copyOf(data, length);
    }

    public boolean atEnd() {
        return position >= length;
    }

    /**
     * Appends one element: null, a number, Boolean, Character, String, BigDecimal, Date, byte[] or
     * VList (kept as a nested list).
     */
    public void append(Object value) {
        if (value == null) {
            put(NULL, 0);
        } else if (value instanceof Integer) {
            // ByteBuffer is big-endian by default, so 5 is encoded as 01 00 00 00 00 05.
            put(INT, 4).putInt((Integer) value);
        } else if (value instanceof Long) {
            put(LONG, 8).putLong((Long) value);
        } else if (value instanceof Double) {
            put(DOUBLE, 8).putDouble((Double) value);
        } else if (value instanceof Boolean) {
            put(BOOLEAN, 1).put((byte) ((Boolean) value ? 1 : 0));
        } else if (value instanceof Short) {
            put(SHORT, 2).putShort((Short) value);
        } else if (value instanceof Byte) {
            put(BYTE, 1).put((Byte) value);
        } else if (value instanceof Float) {
            put(FLOAT, 4).putFloat((Float) value);
        } else if (value instanceof Character) {
            put(CHAR, 2).putChar((Character) value);
        } else if (value instanceof Date) {
            // java.sql Date, Time and Timestamp are all Dates, so they are stored as milliseconds.
            // They are read back as java.util.Date.
            put(DATE, 8).putLong(((Date) value).getTime());
        } else if (value instanceof String) {
            putBytes(STRING, ((String) value).getBytes(charset));
        } else if (value instanceof BigDecimal) {
            // toString may use an exponent, as in "1E+3"; new BigDecimal parses that back to the
            // same value.
            putBytes(DECIMAL, value.toString().getBytes(StandardCharsets.US_ASCII));
        } else if (value instanceof byte[]) {
            putBytes(BYTES, (byte[]) value);
        } else if (value instanceof VList) {
            // The nested list is copied, so it may be cleared or recycled afterwards.
            putBytes(LIST, ((VList) value).copyData());
        } else {
            throw new XEPException("Unsupported list element type: " + value.getClass().getName());
        }
    }

    /**
     * Reads the next element as it was appended; a nested list comes back as a VList.
     */
    public Object getNext() {
        // The buffer starts at the byte after the type, so the first get reads the value itself.
        ByteBuffer b = ByteBuffer.wrap(data, position + 1, length - position - 1);
        byte type = data[position];
        switch (type) {
            case NULL: position += 1; return null;
            case INT: position += 5; return b.getInt();
            case LONG: position += 9; return b.getLong();
            case DOUBLE: position += 9; return b.getDouble();
            case BOOLEAN: position += 2; return b.get() != 0;
            case SHORT: position += 3; return b.getShort();
            case BYTE: position += 2; return b.get();
            case FLOAT: position += 5; return b.getFloat();
            case CHAR: position += 3; return b.getChar();
            case DATE: position += 9; return new Date(b.getLong());
            default:
        }
        // Every other type carries a length. An unknown type byte is read as a byte array.
        byte[] bytes = getBytes();
        switch (type) {
            case STRING: return new String(bytes, charset);
            case DECIMAL: return new BigDecimal(new String(bytes, StandardCharsets.US_ASCII));
            // A nested list keeps the enclosing list's charset.
            case LIST: return new VList(bytes, charset == StandardCharsets.UTF_8, null);
            default: return bytes;
        }
    }

    /**
     * Reads the next element's bytes: a byte array, string or nested list.
     */
    public byte[] getBytes() {
        // For example, "ab" in UTF-8 is 04 00 00 00 02 61 62, and position moves on by 7.
        int len = ByteBuffer.wrap(data, position + 1, 4).getInt();
        byte[] bytes = Arrays.copyOfRange(data, position + 5, position + 5 + len);
        position += 5 + len;
        return bytes;
    }

    private ByteBuffer put(byte type, int size) {
        ensure(1 + size);
        data[length] = type;
        ByteBuffer b = ByteBuffer.wrap(data, length + 1, size);
        // length moves past the element before the caller writes its value into the returned
        // buffer.
        length += 1 + size;
        return b;
    }

    private void putBytes(byte type, byte[] bytes) {
        put(type, 4 + bytes.length).putInt(bytes.length).put(bytes);
    }

    private void ensure(int more) {
        if (aux) {
            // A borrowed array is copied, trimmed to length, before the first write.
            data = Arrays.copyOf(data, length);
            aux = false;
        }
        if (length + more > data.length) {
            // The array doubles, or grows to the exact need when one element is larger than that.
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + more));
        }
    }
}
