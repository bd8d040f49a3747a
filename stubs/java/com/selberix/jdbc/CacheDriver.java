/*
 * STAND-IN for the database server's JDBC driver, which can't be had here. It opens connections to
 * an in-process stand-in server: each namespace is an H2 in-memory database, and CacheServer does
 * the server's side of the object persistence calls. The host and port of the URL are not used.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:Cache://([^:/]*)(?::(\\d+))?/(.+)");

    static {
        try {
            DriverManager.registerDriver(new CacheDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * @param url jdbc:Cache://host:port/namespace
     */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            throw new SQLException("Invalid URL: " + url);
        }
        return new CacheConnection(CacheServer.open(m.group(3)), m.group(1), m.group(3));
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:Cache:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
