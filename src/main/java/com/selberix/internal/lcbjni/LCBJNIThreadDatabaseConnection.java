/*
 * Thread-specific flavour of the database connection: its static block claims the thread-specific
 * session type and loads "lcbjnit" only when the claim succeeds or the type was already
 * thread-specific. The base connect calls checkSessionType, which throws if the other flavour
 * claimed the type first.
 */
package com.selberix.internal.lcbjni;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.internal.Session;
import com.selberix.globals.internal.ThreadSpecificSession;

public class LCBJNIThreadDatabaseConnection extends LCBJNIDatabaseConnection {
    static {
        // If the other flavour claimed first, no library loads here, and a later connect fails in
        // checkSessionType.
        if (setSessionType()) {
            try {
                System.loadLibrary("lcbjnit");
            } catch (UnsatisfiedLinkError e) {
                // The message is saved in Session, and rethrowing still fails class
                // initialization.
                Session.unsatisfiedLinkError = e.getMessage();
                throw e;
            }
        }
    }

    protected void checkSessionType() throws GlobalsException {
        if (sessionType != SESSION_TYPE_THREAD_SPECIFIC) {
            if (sessionType == SESSION_TYPE_NON_THREAD_SPECIFIC) {
                throw new GlobalsException("Cannot open thread-specific XDO database connection, " +
                        "non-thread-specific connection already exists");
            } else {
                throw new GlobalsException("Cannot open thread-specific XDO database connection, " +
                        "connection of a different type already exists");
            }
        }
    }

    /**
     * Does nothing itself; calling it ensures that the static block of this class is executed.
     */
    public static void loadLibrary() {}

    /**
     * Locking the base class, as the other flavour does, lets only one flavour set the type; if
     * the non-thread flavour set it to 1 first, this returns false.
     */
    protected static boolean setSessionType() {
        synchronized (LCBJNIDatabaseConnection.class) {
            if (sessionType == SESSION_TYPE_UNKNOWN) {
                sessionType = SESSION_TYPE_THREAD_SPECIFIC;
                LCBJNIDatabaseConnection.setConnectionTypeThreaded();
                // The session library is loaded only when Session has no type yet.
                if (Session.getSessionType() == SESSION_TYPE_UNKNOWN) {
                    ThreadSpecificSession.loadLibrary();
                }
                return true;
            } else {
                return sessionType == SESSION_TYPE_THREAD_SPECIFIC;
            }
        }
    }
}
