package com.selberix.globals.internal;

/**
 * The session flavour in which each thread has a connection of its own.
 */
public class ThreadSpecificSession extends Session {

    public ThreadSpecificSession() {
        super(true);
    }

    /**
     * Claims the process for this flavour, unless one is claimed already, and loads lcbjnit.
     */
    public static void loadLibrary() {
        claim(SESSION_TYPE_THREAD_SPECIFIC, "lcbjnit");
    }
}
