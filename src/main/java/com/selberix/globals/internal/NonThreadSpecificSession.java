package com.selberix.globals.internal;

/**
 * The session flavour whose one connection serves every thread of the process.
 */
public class NonThreadSpecificSession extends Session {

    public NonThreadSpecificSession() {
        super(false);
    }

    /**
     * Claims the process for this flavour, unless one is claimed already, and loads lcbjni.
     */
    public static void loadLibrary() {
        claim(SESSION_TYPE_NON_THREAD_SPECIFIC, "lcbjni");
    }
}
