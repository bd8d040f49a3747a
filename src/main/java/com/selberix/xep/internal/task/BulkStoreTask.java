/*
 * Packages a bulk store of count objects described by classInfo as a Runnable, handing the key
 * type and count to the event when run.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

public final class BulkStoreTask implements Runnable {

    private final Event event;
    private final int idKeyType;
    private final ClassInfo classInfo;
    private final int count;


    public BulkStoreTask(Event event, ClassInfo classInfo, int idKeyType, int count)
    {
        this.classInfo = classInfo;
        this.event = event;
        this.idKeyType = idKeyType;
        this.count = count;
    }


    public void run()
    {
        try {
            this.event.runBulkStoreTask(idKeyType, classInfo, count);
        } catch (Exception ex) {
            // Wrapping in the unchecked XEPException lets any failure leave run, whose signature
            // allows no checked exceptions.
            throw new XEPException(ex);
        }
    }

}
