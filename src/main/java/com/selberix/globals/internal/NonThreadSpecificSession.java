package com.selberix.globals.internal;

import com.selberix.internal.lcbjni.LCBJNINonThreadDatabaseConnection;

/**
 * The session flavour whose one connection serves every thread of the process.
 */
public class NonThreadSpecificSession extends Session {

    public NonThreadSpecificSession() {
        // false: references use the process connection, and connect asks for a process-wide one.
        super(false);
    }

    /**
     * Claims the process for this flavour, unless one is claimed already, and loads lcbjni. The
     * lcbjni layer is then claimed for the same flavour.
     */
    public static void loadLibrary() {
        // claim returns false when any flavour is claimed already or the load failed. lcbjni is
        // then not loaded here.
        if (claim(SESSION_TYPE_NON_THREAD_SPECIFIC, "lcbjni")) {
            LCBJNINonThreadDatabaseConnection.loadLibrary();
        }
    }
}
