/*
 * Chooses the threaded connection type before any socket is opened, then checks that the process
 * runs the thread-specific flavour and refuses a non-thread-specific connection.
 */
package com.selberix.internal.lcbjni;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.internal.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The thread-specific flavour, chosen before the socket claims this JVM (surefire forks one per class).
 */
class LCBJNIThreadFlavourTest {

    @Test
    void threadFlavourRefusesTheOther() throws Exception {
        LCBJNIDatabaseConnection.setConnectionTypeThreaded();
        // The socket is closed at once; it only has to be opened under the chosen type.
        LCBJNISocket.getLCBJNISocket("ignored", 0, "LCB", "u", "p", "test").close();
        LCBJNIDatabaseConnection connection = new LCBJNIThreadDatabaseConnection();
        connection.connect("LCB", "u", "p");
        assertEquals(Session.SESSION_TYPE_THREAD_SPECIFIC, Session.getSessionType());
        GlobalsException refused = assertThrows(GlobalsException.class,
            () -> new LCBJNINonThreadDatabaseConnection().connect("LCB", "u", "p"));
        assertTrue(refused.getMessage().startsWith("Cannot open non-thread-specific XDO database connection, thread"));
        connection.disconnect();
    }
}
