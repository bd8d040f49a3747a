/*
 * STAND-IN for the database server's JDBC driver (see CacheDriver): a connection to the stand-in
 * server. JDBC goes on to the namespace's H2 database; the object persistence calls go to
 * CacheServer, on the same H2 connection, so that they share its transactions.
 */
package com.selberix.jdbc;

import org.apache.commons.dbcp2.DelegatingConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheConnection extends DelegatingConnection<Connection> {

    private static final AtomicInteger nextCursor = new AtomicInteger(1);

    private final String host;
    private final CacheServer server;
    private final Map<Integer, CacheStatement> cursors = new ConcurrentHashMap<>();

    CacheConnection(Connection database, String host, String namespace) {
        super(database);
        this.host = host;
        this.server = new CacheServer(namespace, database);
    }

    /**
     * Fixed in this stub: every namespace reports a Unicode server with locale UTF8, whereas the
     * real driver learns these from the server it connects to.
     */
    public boolean isServerUnicode() {
        return true;
    }

    public String getServerLocale() {
        return "UTF8";
    }

    /**
     * @return the host named in the URL
     */
    public String getHostAddress() {
        return host;
    }

    /**
     * The server's SQL names the id column %ID; H2 knows it as the quoted identifier "%ID".
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        CacheStatement statement = new CacheStatement(this, getDelegate().prepareStatement(sql.replace("%ID", "\"%ID\"")),
            nextCursor.getAndIncrement());
        cursors.put(statement.serverCursorNumber, statement);
        return statement;
    }

    /**
     * Runs an %apiXEP function, or a routine registered on the stand-in kernel as "label^routine".
     */
    public Object xepCallFunction(String function, String routine, Object[] args) throws SQLException {
        checkOpen();
        return "%apiXEP".equals(routine) ? server.api(function, args) : server.routine(function + "^" + routine, args);
    }

    /**
     * Runs a class method registered on the stand-in kernel as "Class.method".
     */
    public Object xepCallClassMethod(String className, String methodName, Object[] args) throws SQLException {
        checkOpen();
        return server.routine(className + "." + methodName, args);
    }

    /**
     * A byte-buffer call: the 14-byte header names the function and its numbers, data holds length
     * bytes of payload.
     */
    public byte[] xepCall(byte[] header, byte[] data, int length) throws SQLException {
        checkOpen();
        return server.call(header, data, length);
    }

    /**
     * The bulk fetch: buffer holds a header naming the cursor, then the parameters.
     *
     * @return the records of the objects the cursor's query finds, in chunks
     */
    public List<byte[]> xepCallReturnListByteArrays(byte[] buffer, int length) throws SQLException {
        checkOpen();
        int cursor = CacheServer.intAt(buffer, 8);
        CacheStatement statement = cursors.get(cursor);
        if (statement == null) {
            throw new SQLException("No cursor " + cursor);
        }
        return server.fetch((PreparedStatement) statement.getDelegate(), buffer, length);
    }
}
