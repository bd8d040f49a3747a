package com.selberix.globals.internal;

import com.selberix.internal.lcbjni.LCBJNIThreadDatabaseConnection;

/**
 * The session flavour in which each thread has a connection of its own.
 */
public class ThreadSpecificSession extends Session {

    public ThreadSpecificSession() {
        super(true);
    }

    /**
     * Claims the process for this flavour, unless one is claimed already, and loads lcbjnit. The
     * lcbjni layer is then claimed for the same flavour.
     */
    public static void loadLibrary() {
        if (claim(SESSION_TYPE_THREAD_SPECIFIC, "lcbjnit")) {
            LCBJNIThreadDatabaseConnection.loadLibrary();
        }
    }
}
