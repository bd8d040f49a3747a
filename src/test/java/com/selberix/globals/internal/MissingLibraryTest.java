package com.selberix.globals.internal;

import com.selberix.globals.ConnectionContext;
import com.selberix.globals.GlobalsException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A process whose flavour's library can't be loaded (surefire forks one JVM per class).
 */
class MissingLibraryTest {

    @Test
    void connectionsFailWithTheLinkError() {
        // Claiming with a library that can't load records the link error's message. Every later
        // getConnection throws that same message.
        Session.claim(Session.SESSION_TYPE_NON_THREAD_SPECIFIC, "no-such-library");
        assertNotNull(Session.unsatisfiedLinkError);
        GlobalsException refused = assertThrows(GlobalsException.class, ConnectionContext::getConnection);
        assertEquals(Session.unsatisfiedLinkError, refused.getMessage());
    }
}
