package com.selberix.globals.internal;

import com.selberix.globals.GlobalsDirectory;

/**
 * GlobalsDirectory over the native library: walks the names of the globals of the connection's
 * current namespace, in order, from a current position ("" before the first and after the last).
 */
public class GlobalsDirectoryJNI implements GlobalsDirectory {

    private final long connection;
    /**
     * "" lies both before the first name and after the last. So nextGlobalName() after the last
     * name starts again at the first.
     */
    private String current = "";

    GlobalsDirectoryJNI(long connection) {
        this.connection = connection;
    }

    public synchronized String nextGlobalName() {
        return nextGlobalName(current);
    }

    public synchronized String nextGlobalName(String globalName) {
        // current moves to the result, so the calls without an argument go on from there.
        current = globalNameImpl(connection, globalName, true);
        return current;
    }

    public synchronized String previousGlobalName() {
        return previousGlobalName(current);
    }

    public synchronized String previousGlobalName(String globalName) {
        current = globalNameImpl(connection, globalName, false);
        return current;
    }

    public synchronized void refresh() {
        // After this, the next walk starts from either end.
        current = "";
    }

    /**
     * The directory holds no native resources.
     */
    public void close() {
        // Only the position is reset. Nothing native is freed.
        current = "";
    }

    public Object syncLock() {
        // This is the monitor the synchronized methods use. Locking on it shuts them out.
        return this;
    }

    native String globalNameImpl(long connection, String globalName, boolean forward);
}
