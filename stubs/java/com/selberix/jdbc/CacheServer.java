/*
 * STAND-IN for the database server's side of object persistence, which can't be had here. It
 * serves the %apiXEP functions and the byte-buffer calls of the client (see
 * com.selberix.xep.internal.Util) on a namespace's H2 database: each imported class gets a table
 * whose columns are the id ("%ID"), the stored record ("%RECORD") and the class's datatype fields,
 * so that SQL over the class runs on H2. Class definitions are kept in memory per namespace.
 */
package com.selberix.jdbc;

import com.selberix.globals.GlobalsException;
import com.selberix.xep.internal.VList;
import stubs.Kernel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheServer {

    /** A server class: what ImportClass was told of the Java class. */
    static final class ClassDef {
        String name, javaName, superName, timestamp, global, generated;
        boolean flat;
        List<String[]> fields = new ArrayList<>();
        List<String> ids, indexes;
    }

    private static final Map<String, Map<String, ClassDef>> classes = new ConcurrentHashMap<>();
    private static final Map<String, String> SQL_TYPES = Map.ofEntries(Map.entry("%Integer", "INTEGER"),
        Map.entry("%BigInt", "BIGINT"), Map.entry("%SmallInt", "SMALLINT"), Map.entry("%TinyInt", "TINYINT"),
        Map.entry("%Boolean", "BOOLEAN"), Map.entry("%Double", "DOUBLE PRECISION"), Map.entry("%Float", "REAL"),
        Map.entry("%Char", "CHAR(1)"), Map.entry("%String", "VARCHAR"), Map.entry("%Numeric", "NUMERIC"),
        Map.entry("%TimeStamp", "TIMESTAMP"), Map.entry("%Date", "DATE"), Map.entry("%Time", "TIME"));

    private final Map<String, ClassDef> defs;
    private final Connection db;

    CacheServer(String namespace, Connection db) {
        this.defs = classes.computeIfAbsent(namespace, ns -> new ConcurrentHashMap<>());
        this.db = db;
    }

    /** Opens the namespace's H2 in-memory database, which lives as long as the process. */
    static Connection open(String namespace) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:xep_" + namespace.replaceAll("\\W", "_") + ";DB_CLOSE_DELAY=-1");
    }

    /** Rebuilds the indexes of a class imported into the namespace. */
    public static void buildIndices(String namespace, String className) throws SQLException {
        ClassDef d = classes.getOrDefault(namespace, Map.of()).get(className);
        if (d == null) {
            throw new SQLException("<CLASS DOES NOT EXIST> " + className);
        }
        try (Connection c = open(namespace)) {
            CacheServer server = new CacheServer(namespace, c);
            server.index(d, false);
            server.index(d, true);
        }
    }

    static int intAt(byte[] b, int offset) {
        return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    Object routine(String entry, Object[] args) throws SQLException {
        try {
            return Kernel.run(entry, args);
        } catch (GlobalsException ex) {
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    /** The %apiXEP functions; "" means done, failures are SQLExceptions. */
    synchronized Object api(String function, Object[] a) throws SQLException {
        switch (function) {
            case "Handshake":
                return "1:1:UTF8";
            case "ImportClass":
                return importClass(a);
            case "GetMetaData":
                return metaData((String) a[0]);
            case "InsertObject":
                VList keys = new VList((byte[]) a[1], true, null);
                StringBuilder id = new StringBuilder();
                while (!keys.atEnd()) {
                    id.append(id.length() > 0 ? "||" : "").append(keys.getNext());
                }
                insert(def(a[0]), id.toString(), (byte[]) a[2]);
                return "";
            case "InsertObjectNoId":
                return insertNew(def(a[0]), (byte[]) a[1]);
            case "UpdateObject":
                if (write(def(a[0]), "UPDATE " + table(def(a[0])) + " SET \"%RECORD\" = ?", " WHERE \"%ID\" = ?", (byte[]) a[2], a[1]) == 0) {
                    throw new SQLException("<OBJECT DOES NOT EXIST> " + a[1]);
                }
                return "";
            case "DeleteObject":
                update("DELETE FROM " + table(def(a[0])) + " WHERE \"%ID\" = ?", a[1]);
                return "";
            case "DeleteExtent":
                update("DELETE FROM " + table(def(a[0])));
                return "";
            case "DeleteClass":
                update("DROP TABLE IF EXISTS " + table(def(a[0])));
                update("DROP SEQUENCE IF EXISTS " + sequence(def(a[0])));
                defs.remove(a[0]);
                return "";
            case "StartIndexing":
            case "StopIndexing":
                index(def(a[0]), function.startsWith("Start"));
                return "";
            case "WaitForIndexing":
                def(a[0]);
                return "1";
            default:
                throw new SQLException("<FUNCTION> " + function + "^%apiXEP");
        }
    }

    /** A byte-buffer call; the reply is a VList of one value. */
    synchronized byte[] call(byte[] header, byte[] data, int length) throws SQLException {
        VList reply = new VList(true, null);
        if (header[13] == 'B') {
            bulkStore(intAt(header, 4), data, length);
            return reply.copyData();
        }
        VList in = new VList(Arrays.copyOf(data, length), true, null);
        String global = ((String) in.getNext()).replaceFirst("^\\^", "");
        switch (header[13]) {
            case 'S':
                insert(byGlobal(global), id((String) in.getNext()), (byte[]) in.getNext());
                reply.append(null);
                break;
            case 'N':
                reply.append(insertNew(byGlobal(global), (byte[]) in.getNext()));
                break;
            case 'G':
            case 'E':
                byte[] record = record(byGlobal(global), id((String) in.getNext()));
                reply.append(header[13] == 'G' ? record : (Object) (record != null));
                break;
            case 'b':
            case 'c':
                update("CREATE TABLE IF NOT EXISTS XEP_STREAMS (ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                    + " GLOBAL_NAME VARCHAR, BINARY_DATA VARBINARY, CHARACTER_DATA VARCHAR)");
                try (PreparedStatement s = db.prepareStatement("INSERT INTO XEP_STREAMS (GLOBAL_NAME, "
                    + (header[13] == 'b' ? "BINARY_DATA" : "CHARACTER_DATA") + ") VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    s.setString(1, global);
                    s.setObject(2, in.getNext());
                    s.executeUpdate();
                    ResultSet keys = s.getGeneratedKeys();
                    keys.next();
                    reply.append(keys.getLong(1));
                }
                break;
            case 'g':
            case 'h':
                reply.append(first("SELECT " + (header[13] == 'g' ? "BINARY_DATA" : "CHARACTER_DATA")
                    + " FROM XEP_STREAMS WHERE GLOBAL_NAME = ? AND ID = ?", global, in.getNext()));
                break;
            default:
                throw new SQLException("Unknown call " + (char) header[13]);
        }
        return reply.copyData();
    }

    /** The bulk fetch: runs the cursor's query with the parameters and returns its objects' records. */
    synchronized List<byte[]> fetch(PreparedStatement cursor, byte[] buffer, int length) throws SQLException {
        VList in = new VList(Arrays.copyOfRange(buffer, 14, length), true, null);
        ClassDef d = def(in.getNext());
        for (int i = 1; !in.atEnd(); i++) {
            cursor.setObject(i, in.getNext());
        }
        List<byte[]> chunks = new ArrayList<>();
        VList chunk = new VList(true, null);
        try (ResultSet rs = cursor.executeQuery()) {
            while (rs.next()) {
                chunk.append(record(d, rs.getString(1)));
                if (chunk.getLength() > 100000) {
                    chunks.add(chunk.copyData());
                    chunk.clear();
                }
            }
        }
        if (chunk.getLength() > 0) {
            chunks.add(chunk.copyData());
        }
        return chunks;
    }

    private String importClass(Object[] a) throws SQLException {
        ClassDef d = new ClassDef();
        d.name = (String) a[0];
        d.javaName = (String) a[1];
        d.flat = "1".equals(a[2]);
        d.superName = (String) a[3];
        d.timestamp = (String) a[4];
        VList fields = new VList((byte[]) a[5], true, null);
        while (!fields.atEnd()) {
            d.fields.add(new String[] {(String) fields.getNext(), (String) fields.getNext()});
        }
        d.ids = "%%".equals(a[6]) ? List.of() : List.of(((String) a[6]).split(":"));
        d.generated = (String) a[7];
        d.indexes = ((String) a[8]).isEmpty() ? List.of() : List.of(((String) a[8]).split(","));
        d.global = d.name + "D";
        defs.put(d.name, d);
        String table = table(d);
        update("CREATE SCHEMA IF NOT EXISTS " + table.substring(0, table.indexOf('.')));
        update("CREATE TABLE IF NOT EXISTS " + table + " (\"%ID\" " + (d.ids.isEmpty() ? "BIGINT" : "VARCHAR")
            + " PRIMARY KEY, \"%RECORD\" VARBINARY)");
        for (String[] f : allFields(d)) {
            if (SQL_TYPES.containsKey(f[1])) {
                update("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column(f[0]) + " " + SQL_TYPES.get(f[1]));
            }
        }
        update("CREATE SEQUENCE IF NOT EXISTS " + sequence(d));
        index(d, true);
        return "";
    }

    private String metaData(String className) {
        ClassDef d = defs.get(className);
        if (d == null) {
            return "-1,class " + className + " does not exist";
        }
        StringBuilder reply = new StringBuilder(d.timestamp).append(d.flat ? ",1,^" : ",0,^").append(d.global)
            .append(',').append(d.superName).append(',').append(d.indexes.size()).append(',')
            .append(d.ids.isEmpty() ? "%%" : String.join(":", d.ids)).append(",%%CLASSNAME,").append(d.javaName);
        for (String[] f : d.fields) {
            reply.append(',').append(f[0]).append(',').append(f[1]);
        }
        return reply.toString();
    }

    /** Fields of the record: the superclasses' first. */
    private List<String[]> allFields(ClassDef d) {
        List<String[]> all = d.superName.isEmpty() ? new ArrayList<>() : allFields(defs.get(d.superName));
        all.addAll(d.fields);
        return all;
    }

    private long insertNew(ClassDef d, byte[] record) throws SQLException {
        long id = ((Number) first("SELECT NEXT VALUE FOR " + sequence(d))).longValue();
        int position = -1;
        List<String[]> fields = allFields(d);
        for (int i = 0; i < fields.size(); i++) {
            position = fields.get(i)[0].equals(d.generated) ? i : position;
        }
        if (position >= 0) {
            VList in = new VList(record, true, null), patched = new VList(true, null);
            for (int i = 0; !in.atEnd(); i++) {
                Object value = in.getNext();
                patched.append(i == position ? (Object) id : value);
            }
            record = patched.copyData();
        }
        insert(d, id, record);
        return id;
    }

    private void insert(ClassDef d, Object id, byte[] record) throws SQLException {
        List<String[]> columns = columns(d);
        StringBuilder names = new StringBuilder(), marks = new StringBuilder();
        for (String[] f : columns) {
            names.append(", ").append(column(f[0]));
            marks.append(", ?");
        }
        write(d, "INSERT INTO " + table(d) + " (\"%RECORD\"" + names + ", \"%ID\") VALUES (?" + marks + ", ?)", "", record, id);
    }

    /** Runs an insert or update whose parameters are the record, its column values, then the id. */
    private int write(ClassDef d, String sql, String where, byte[] record, Object id) throws SQLException {
        StringBuilder set = new StringBuilder();
        if (sql.startsWith("UPDATE")) {
            for (String[] f : columns(d)) {
                set.append(", ").append(column(f[0])).append(" = ?");
            }
        }
        try (PreparedStatement s = db.prepareStatement(sql + set + where)) {
            s.setBytes(1, record);
            int p = 2;
            VList in = new VList(record, true, null);
            for (String[] f : allFields(d)) {
                Object value = in.atEnd() ? null : in.getNext();
                if (SQL_TYPES.containsKey(f[1])) {
                    s.setObject(p++, value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime())
                        : value instanceof Character ? value.toString() : value);
                }
            }
            s.setObject(p, id);
            return s.executeUpdate();
        }
    }

    private void bulkStore(int idKeyType, byte[] data, int length) throws SQLException {
        int offset = 4 + intAt(data, 0);
        ClassDef d = def(new String(data, 4, offset - 4, StandardCharsets.UTF_8));
        while (offset < length) {
            String id = null;
            if ((idKeyType & 1) != 0) {
                int len = intAt(data, offset);
                id = id(new String(data, offset + 4, len, StandardCharsets.UTF_8));
                offset += 4 + len;
            }
            int len = intAt(data, offset);
            byte[] record = Arrays.copyOfRange(data, offset + 4, offset + 4 + len);
            offset += 4 + len;
            if (id == null) {
                insertNew(d, record);
            } else {
                insert(d, id, record);
            }
        }
    }

    private byte[] record(ClassDef d, String id) throws SQLException {
        return (byte[]) first("SELECT \"%RECORD\" FROM " + table(d) + " WHERE \"%ID\" = ?", id);
    }

    /** Id keys written as "k1","k2" are kept as k1||k2; a plain id stays as it is. */
    private static String id(String written) {
        if (!written.startsWith("\"")) {
            return written;
        }
        return written.substring(1, written.length() - 1).replace("\",\"", "||");
    }

    private void index(ClassDef d, boolean on) throws SQLException {
        String table = table(d);
        for (String field : d.indexes) {
            String name = table.substring(0, table.indexOf('.') + 1) + column("IDX_" + table.substring(table.indexOf('.') + 2, table.length() - 1) + "_" + field);
            update(on ? "CREATE INDEX IF NOT EXISTS " + name + " ON " + table + " (" + column(field) + ")" : "DROP INDEX IF EXISTS " + name);
        }
    }

    private List<String[]> columns(ClassDef d) {
        List<String[]> columns = new ArrayList<>();
        for (String[] f : allFields(d)) {
            if (SQL_TYPES.containsKey(f[1])) {
                columns.add(f);
            }
        }
        return columns;
    }

    private ClassDef def(Object className) throws SQLException {
        ClassDef d = defs.get(className);
        if (d == null) {
            throw new SQLException("<CLASS DOES NOT EXIST> " + className);
        }
        return d;
    }

    private ClassDef byGlobal(String global) throws SQLException {
        for (ClassDef d : defs.values()) {
            if (d.global.equals(global)) {
                return d;
            }
        }
        throw new SQLException("<GLOBAL OF NO CLASS> ^" + global);
    }

    /** Package a.b, class C: table "A_B"."C"; no package: "PUBLIC"."C". */
    private static String table(ClassDef d) {
        int dot = d.name.lastIndexOf('.');
        String schema = dot < 0 ? "PUBLIC" : d.name.substring(0, dot).replace('.', '_');
        return column(schema) + "." + column(d.name.substring(dot + 1));
    }

    private static String sequence(ClassDef d) {
        return table(d).replaceFirst("\"$", "_SEQ\"");
    }

    private static String column(String name) {
        return "\"" + name.toUpperCase() + "\"";
    }

    private void update(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement s = prepare(sql, parameters)) {
            s.executeUpdate();
        }
    }

    private Object first(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement s = prepare(sql, parameters); ResultSet rs = s.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private PreparedStatement prepare(String sql, Object... parameters) throws SQLException {
        PreparedStatement s = db.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            s.setObject(i + 1, parameters[i]);
        }
        return s;
    }
}
