/*
 * Drives the lcbjni connection classes in a process claimed by the non-thread-specific flavour:
 * nested transaction levels and a per-connection concurrency level, the rule of one flavour per
 * process, rebuilding a class's indexes after an event dropped them, and a socket whose streams
 * hand written bytes back to its reader.
 */
package com.selberix.internal.lcbjni;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.internal.Session;
import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The non-thread-specific flavour, claimed first in this JVM (surefire forks one per class).
 */
class LCBJNIDatabaseConnectionTest {

    @Test
    void connectionRunsTransactionsAndKeepsItsConcurrencyLevel() {
        LCBJNIDatabaseConnection connection = new LCBJNINonThreadDatabaseConnection();
        connection.connect("LCB", "u", "p");
        assertEquals(0, connection.transactionLevel());
        connection.startTransaction();
        connection.startTransaction();
        assertEquals(2, connection.transactionLevel());
        connection.commit();
        assertEquals(1, connection.transactionLevel());
        connection.rollback();
        assertEquals(0, connection.transactionLevel());
        // The level set here belongs to this connection only, as the second connection shows.
        connection.setDefaultConcurrencyLevel(4);
        assertEquals(4, connection.getDefaultConcurrencyLevel());
        LCBJNIDatabaseConnection other = new LCBJNINonThreadDatabaseConnection();
        other.connect("LCB", "u", "p");
        assertNotEquals(4, other.getDefaultConcurrencyLevel(), "each connection keeps its own level");
        other.disconnect();
        connection.disconnect();
        // After disconnect, even reading the transaction level fails.
        assertThrows(GlobalsException.class, connection::transactionLevel);
    }

    @Test
    void oneFlavourPerProcess() {
        // The first connect claims the process for the non-thread-specific flavour, so a
        // thread-specific connect afterwards is refused.
        new LCBJNINonThreadDatabaseConnection().connect("LCB", "u", "p");
        assertEquals(Session.SESSION_TYPE_NON_THREAD_SPECIFIC, Session.getSessionType());
        GlobalsException refused = assertThrows(GlobalsException.class,
            () -> new LCBJNIThreadDatabaseConnection().connect("LCB", "u", "p"));
        assertTrue(refused.getMessage().startsWith("Cannot open thread-specific XDO database connection, non-thread"));
    }

    @Test
    void buildsTheIndexesOfAnImportedClass() throws Exception {
        EventPersister persister = new EventPersister();
        persister.connect("localhost", 1972, "INDEXED", "u", "p");
        persister.importSchema("xeptest.Log");
        // Getting the Log event with asynchronous indexing off drops IDX_LOG_LEVEL, which the
        // first count of 0 confirms.
        persister.getEvent("xeptest.Log", Event.INDEX_MODE_ASYNC_OFF);
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = 'IDX_LOG_LEVEL'";
        ResultSet dropped = persister.getJDBCConnection().prepareStatement(sql).executeQuery();
        dropped.next();
        assertEquals(0, dropped.getInt(1));

        LCBJNIDatabaseConnection connection = new LCBJNINonThreadDatabaseConnection();
        connection.connect("INDEXED", "u", "p");
        // buildIndices brings the dropped index back by class name, and an unknown class name is
        // refused.
        connection.buildIndices("xeptest.Log");
        ResultSet rebuilt = persister.getJDBCConnection().prepareStatement(sql).executeQuery();
        rebuilt.next();
        assertEquals(1, rebuilt.getInt(1));
        assertThrows(GlobalsException.class, () -> connection.buildIndices("xeptest.Unknown"));
        connection.disconnect();
        persister.close();
    }

    @Test
    void socketStreamsLoopBackThroughTheNativeConnection() throws Exception {
        // Only the namespace and credentials vary in this test; an empty namespace makes the same
        // call fail with SQLException at the end.
        Socket socket = LCBJNISocket.getLCBJNISocket("ignored", 0, "LCB", "u", "p", "test");
        assertTrue(socket.isConnected());
        OutputStream out = socket.getOutputStream();
        out.write(new byte[] {1, 2, 3});
        out.write(4);
        InputStream in = socket.getInputStream();
        byte[] read = new byte[8];
        // Bytes written to the output stream come back on the input stream: four bytes in one
        // read, then -1 once they are used up.
        assertEquals(4, in.read(read, 0, 8));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOf(read, 4));
        assertEquals(-1, in.read());
        // Each socket option reads back exactly the value set.
        socket.setSoTimeout(250);
        socket.setTcpNoDelay(true);
        socket.setSendBufferSize(1024);
        socket.setReceiveBufferSize(2048);
        assertEquals(250, socket.getSoTimeout());
        assertTrue(socket.getTcpNoDelay());
        assertEquals(1024, socket.getSendBufferSize());
        assertEquals(2048, socket.getReceiveBufferSize());
        socket.close();
        // A second close is allowed and changes nothing; writes after close throw IOException.
        socket.close();
        assertTrue(socket.isClosed());
        assertThrows(java.io.IOException.class, () -> out.write(1));
        assertThrows(SQLException.class, () -> LCBJNISocket.getLCBJNISocket("ignored", 0, "", "u", "p", "test"));
    }
}
