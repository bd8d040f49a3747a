package com.selberix.globals;

import com.selberix.internal.lcbjni.LCBJNIThreadDatabaseConnection;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The globals API claims the process first, in a JVM of its own (surefire forks one per class).
 */
class ProcessFlavourTest {

    @Test
    void theLcbjniLayerTakesTheSameFlavour() {
        // This connect claims the process for the non-thread-specific flavour. The thread-specific
        // lcbjni connection is then refused in this JVM.
        Connection connection = ConnectionContext.getConnection();
        connection.connect("FLAVOUR", "u", "p");
        GlobalsException refused = assertThrows(GlobalsException.class,
            () -> new LCBJNIThreadDatabaseConnection().connect("FLAVOUR", "u", "p"));
        assertTrue(refused.getMessage().startsWith("Cannot open thread-specific XDO database connection, non-thread"));
        connection.close();
    }
}
