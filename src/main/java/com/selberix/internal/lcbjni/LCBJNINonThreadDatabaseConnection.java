package com.selberix.internal.lcbjni;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.internal.NonThreadSpecificSession;
import com.selberix.globals.internal.Session;

public class LCBJNINonThreadDatabaseConnection extends LCBJNIDatabaseConnection {
    static {
        // Only the first flavour to claim the session type loads its library. A later, conflicting
        // flavour skips the load, and its connect() then fails in checkSessionType().
        if (setSessionType()) {
            try {
                System.loadLibrary("lcbjni");
            } catch (UnsatisfiedLinkError e) {
                // Records the message for Session before rethrowing. The class then fails to
                // initialize, and later uses raise NoClassDefFoundError.
                Session.unsatisfiedLinkError = e.getMessage();
                throw e;
            }
        }
    }

    protected void checkSessionType() throws GlobalsException {
        // A sessionType of UNKNOWN cannot be seen here, because the static block always sets it
        // before any instance exists. The "different type" branch covers any other value.
        if (sessionType != SESSION_TYPE_NON_THREAD_SPECIFIC) {
            if (sessionType == SESSION_TYPE_THREAD_SPECIFIC) {
                throw new GlobalsException("Cannot open non-thread-specific XDO database connection, " +
                        "thread-specific connection already exists");
            } else {
                throw new GlobalsException("Cannot open non-thread-specific XDO database connection, " +
                        "connection of a different type already exists");
            }
        }
    }

    /**
     * Called from LCBJNIDatabaseConnection.loadLibrary().
     * Does nothing itself; calling it ensures that the static block of this class is executed.
     */
    public static void loadLibrary() {}

    /**
     * Locks the base class, as the thread-specific flavour does, so only one flavour claims the
     * type. Returns true when this call made the claim, or when the type was already
     * non-thread-specific.
     */
    protected static boolean setSessionType() {
        synchronized (LCBJNIDatabaseConnection.class) {
            if (sessionType == SESSION_TYPE_UNKNOWN) {
                sessionType = SESSION_TYPE_NON_THREAD_SPECIFIC;
                LCBJNIDatabaseConnection.setConnectionTypeNonThreaded();
                // Loads the matching Session library only if Session has not picked a type yet,
                // which keeps the two layers in the same flavour.
                if (Session.getSessionType() == SESSION_TYPE_UNKNOWN) {
                    NonThreadSpecificSession.loadLibrary();
                }
                return true;
            } else {
                return sessionType == SESSION_TYPE_NON_THREAD_SPECIFIC;
            }
        }
    }
}
