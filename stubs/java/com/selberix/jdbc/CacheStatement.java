/*
 * STAND-IN for the database server's JDBC driver (see CacheDriver): a prepared statement on the
 * stand-in server, known to it by its cursor number.
 */
package com.selberix.jdbc;

import org.apache.commons.dbcp2.DelegatingPreparedStatement;

import java.sql.PreparedStatement;

public class CacheStatement extends DelegatingPreparedStatement {

    /** The number the server knows the statement's cursor by. */
    public int serverCursorNumber;

    CacheStatement(CacheConnection connection, PreparedStatement statement, int serverCursorNumber) {
        super(connection, statement);
        this.serverCursorNumber = serverCursorNumber;
    }
}
