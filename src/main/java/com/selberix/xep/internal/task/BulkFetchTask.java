/*
 * Packages one slice of a bulk fetch, bounded by start and end, as a Runnable so the event's fetch
 * work can run wherever only a Runnable is accepted.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.RemoteEvent;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

public final class BulkFetchTask implements Runnable {

    private RemoteEvent event;
    private ClassInfo classInfo;
    private int start;
    private int end;


    public BulkFetchTask(RemoteEvent event, ClassInfo classInfo, int start, int end)
    {
        this.start = start;
        this.end = end;
        this.event = event;
        this.classInfo = classInfo;
    }


    public void run()
    {

        try {
            this.event.runBulkFetchTask(classInfo, start, end);
        } catch (Exception ex) {
            // Runnable.run cannot throw checked exceptions, so any failure is wrapped in the
            // unchecked XEPException.
            throw new XEPException(ex);
        }

    }


}
