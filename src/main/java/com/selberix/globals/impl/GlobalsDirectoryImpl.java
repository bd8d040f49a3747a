/*
 * Wraps a globals directory obtained from the ConnectionContext connection, forwarding each call
 * unchanged. Each instance holds the directory from its own createGlobalsDirectory() call.
 */
package com.selberix.globals.impl;

import com.selberix.globals.ConnectionContext;
import com.selberix.globals.GlobalsDirectory;

public class GlobalsDirectoryImpl implements GlobalsDirectory {

    private GlobalsDirectory __impl;

    /**
     * The context connection must be available at construction, because the directory is created
     * here rather than on first use.
     */
    public GlobalsDirectoryImpl() {
        this.__impl = ConnectionContext.getConnection().createGlobalsDirectory();
    }

    public String nextGlobalName() {
        return __impl.nextGlobalName();
    }

    public String nextGlobalName(String globalName) {
        return __impl.nextGlobalName(globalName);
    }

    public String previousGlobalName() {
        return __impl.previousGlobalName();
    }

    public String previousGlobalName(String globalName) {
        return __impl.previousGlobalName(globalName);
    }

    public void refresh() {
        __impl.refresh();
    }

    public void close() {
        __impl.close();
    }

    public Object syncLock() {
        return __impl.syncLock();
    }
}
