package com.selberix.xep.internal;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

/**
 * The calls the client makes to the server: routines, the %apiXEP functions, and the byte-buffer
 * calls, each a 14-byte header (length, two numbers, 'X' and the function code) and a payload.
 * Apart from the bulk store, the payload is a VList of the call's values, and so is the reply.
 */
public final class Util {

    /**
     * These function codes go into the header of every byte-buffer call.
     */
    private static final byte STORE = 'S', STORE_NEW = 'N', GET = 'G', EXISTS = 'E', BULK_STORE = 'B',
        SET_BINARY = 'b', SET_CHARACTERS = 'c', GET_BINARY = 'g', GET_CHARACTERS = 'h';

    private Util() {}

    public static Object remoteFunction(CacheConnection connection, EventPersister persister, String functionName, String routineName, Object... args) {
        try {
            return connection.xepCallFunction(functionName, routineName, args);
        } catch (SQLException ex) {
            throw new XEPException(ex);
        }
    }

    public static void remoteProcedure(CacheConnection connection, EventPersister persister, String procedureName, String routineName, Object... args) {
        remoteFunction(connection, persister, procedureName, routineName, args);
    }

    public static byte[] remoteBytesFunction(CacheConnection connection, EventPersister persister, String functionName, String routineName, Object... args) {
        return bytes(remoteFunction(connection, persister, functionName, routineName, args));
    }

    public static Object remoteListFunction(CacheConnection connection, EventPersister persister, String functionName, String routineName, Object... args) {
        return remoteFunction(connection, persister, functionName, routineName, args);
    }

    public static Object remoteClassMethod(CacheConnection connection, EventPersister persister, String className, String methodName, Object... args) {
        try {
            return connection.xepCallClassMethod(className, methodName, args);
        } catch (SQLException ex) {
            throw new XEPException(ex);
        }
    }

    public static void remoteVoidClassMethod(CacheConnection connection, EventPersister persister, String className, String methodName, Object... args) {
        remoteClassMethod(connection, persister, className, methodName, args);
    }

    public static byte[] remoteBytesClassMethod(CacheConnection connection, EventPersister persister, String className, String methodName, Object... args) {
        return bytes(remoteClassMethod(connection, persister, className, methodName, args));
    }

    public static Object remoteListClassMethod(CacheConnection connection, EventPersister persister, String className, String methodName, Object... args) {
        return remoteClassMethod(connection, persister, className, methodName, args);
    }

    /**
     * Calls an %apiXEP function whose reply is "" on success and the error otherwise.
     */
    public static void callApiXEP(EventPersister persister, String function, Object... args) {
        // Any reply other than "", null included, throws.
        Object error = persister.callFunction(function, "%apiXEP", args);
        if (!"".equals(error)) {
            throw new XEPException(function + " failed: " + error);
        }
    }

    /**
     * Stores a record under the id keys given as "key1","key2".
     */
    public static void remoteStore(CacheConnection connection, EventPersister persister, String globalName, String idKeys, byte[] data, int length) {
        // Only the first length bytes of data are sent.
        call(connection, persister, STORE, globalName, idKeys, java.util.Arrays.copyOf(data, length));
    }

    /**
     * Stores a record under an id the server assigns, without waiting for that id.
     */
    public static void remoteStore(CacheConnection connection, byte[] globalName, int globalNameLength, byte[] data, int length, EventPersister persister) {
        remoteStore(connection, persister, globalName, globalNameLength, data, length);
    }

    /**
     * @return the id the server assigned to the stored record
     */
    public static long remoteStore(CacheConnection connection, EventPersister persister, byte[] globalName, int globalNameLength, byte[] data, int length) {
        // The reply must be a Long; any other value fails the cast.
        return (Long) call(connection, persister, STORE_NEW, new String(globalName, 0, globalNameLength, StandardCharsets.UTF_8),
            java.util.Arrays.copyOf(data, length));
    }

    /**
     * @return the ids the server assigned, one per record
     */
    public static long[] bulkRemoteStore(CacheConnection connection, EventPersister persister, byte[] globalName, List<byte[]> records) {
        long[] ids = new long[records.size()];
        for (int i = 0; i < ids.length; i++) {
            // There is one round trip per record, in list order, so ids[i] belongs to
            // records.get(i).
            ids[i] = remoteStore(connection, persister, globalName, globalName.length, records.get(i), records.get(i).length);
        }
        return ids;
    }

    /**
     * Sends the first length bytes of buffer, laid out as the bulk stores write it.
     */
    public static void remoteBulkStore(CacheConnection connection, EventPersister persister, byte[] buffer, int count, int length, int idKeys) {
        try {
            // The header array is shared by the persister. Writing it and sending it must happen
            // under one lock, or another thread could overwrite it in between.
            synchronized (persister) {
                persister.writeHeader(length, BULK_STORE, count, idKeys);
                connection.xepCall(persister.header, buffer, length);
            }
        } catch (SQLException ex) {
            throw new XEPException(ex);
        }
    }

    /**
     * @param id a plain id, or id keys given as "key1","key2"
     * @return the record, null when there is none
     */
    public static byte[] remoteGetObject(CacheConnection connection, EventPersister persister, String globalName, String id) {
        return (byte[]) call(connection, persister, GET, globalName, id);
    }

    public static boolean remoteExists(CacheConnection connection, EventPersister persister, String globalName, String id) {
        // A null reply throws NullPointerException on unboxing.
        return (Boolean) call(connection, persister, EXISTS, globalName, id);
    }

    public static long remoteSetBinaryStream(CacheConnection connection, EventPersister persister, String globalName, byte[] data) {
        return (Long) call(connection, persister, SET_BINARY, globalName, data);
    }

    public static byte[] remoteGetBinaryStream(CacheConnection connection, EventPersister persister, String globalName, long id) {
        return (byte[]) call(connection, persister, GET_BINARY, globalName, id);
    }

    public static long remoteSetCharacterStream(CacheConnection connection, EventPersister persister, String globalName, String data) {
        return (Long) call(connection, persister, SET_CHARACTERS, globalName, data);
    }

    public static String remoteGetCharacterStream(CacheConnection connection, EventPersister persister, String globalName, long id) {
        return (String) call(connection, persister, GET_CHARACTERS, globalName, id);
    }

    /**
     * Writes the class name and the query parameters as a VList after the header in persister.buffer.
     *
     * @return the length of header and payload
     */
    public static int writeParameters(EventPersister persister, String cosClassName, Object[] parameters) {
        VList vlist = persister.getList();
        vlist.append(cosClassName);
        for (Object parameter : parameters) {
            vlist.append(parameter);
        }
        // The payload starts at offset 14, after the header. The header itself is not written
        // here, and buffer must hold 14 + the list's length.
        System.arraycopy(vlist.getData(), 0, persister.buffer, 14, vlist.getLength());
        int length = 14 + vlist.getLength();
        persister.recycleList(vlist);
        return length;
    }

    private static Object call(CacheConnection connection, EventPersister persister, byte function, Object... values) {
        VList payload = persister.getList();
        for (Object value : values) {
            payload.append(value);
        }
        try {
            byte[] reply;
            synchronized (persister) {
                // Single calls send count and idKeys as 0; only the bulk store sets them.
                persister.writeHeader(payload.getLength(), function, 0, 0);
                reply = connection.xepCall(persister.header, payload.getData(), payload.getLength());
            }
            // The payload list is reused to read the reply: setAuxList points it at the reply, and
            // the reply's first element is returned.
            payload.setAuxList(reply);
            return payload.getNext();
        } catch (SQLException ex) {
            throw new XEPException(ex);
        } finally {
            persister.recycleList(payload);
        }
    }

    private static byte[] bytes(Object value) {
        // A reply that is neither null nor bytes is converted with toString and encoded as UTF-8.
        return value == null || value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
    }
}
