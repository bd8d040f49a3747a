package com.selberix.globals;

import com.selberix.globals.internal.NonThreadSpecificSession;
import com.selberix.globals.internal.Session;
import com.selberix.globals.internal.ThreadSpecificSession;

/**
 * Hands out the connection that the *Impl classes forward to: one for the process, or one for
 * each thread once the thread-specific flavour has been claimed.
 */
public final class ConnectionContext {

    /**
     * Made on the first call. The method is synchronized, so only one is made.
     */
    private static Connection processConnection;
    /**
     * Each thread gets its own session on its first get.
     */
    private static final ThreadLocal<Connection> threadConnection =
        ThreadLocal.withInitial(ThreadSpecificSession::new);

    private ConnectionContext() {}

    /**
     * Claims the non-thread-specific flavour when no flavour has been claimed yet.
     *
     * @return the connection of the process, or of the calling thread in the thread-specific flavour
     * @throws GlobalsException when the native library could not be loaded
     */
    public static synchronized Connection getConnection() {
        // The non-thread-specific flavour is claimed only when no flavour has been claimed yet.
        if (Session.getSessionType() == Session.SESSION_TYPE_UNKNOWN) {
            NonThreadSpecificSession.loadLibrary();
        }
        // claim fixes the flavour even when loading fails. From then on, every call throws the
        // same message.
        if (Session.unsatisfiedLinkError != null) {
            throw new GlobalsException(Session.unsatisfiedLinkError);
        }
        // Once the thread-specific flavour holds the process, processConnection is never made.
        if (Session.getSessionType() == Session.SESSION_TYPE_THREAD_SPECIFIC) {
            return threadConnection.get();
        }
        if (processConnection == null) {
            processConnection = new NonThreadSpecificSession();
        }
        return processConnection;
    }
}
