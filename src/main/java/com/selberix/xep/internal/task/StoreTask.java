package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

/**
 * Runnable wrapper that stores the records the serialize tasks of a parallel store produce.
 */
public final class StoreTask implements Runnable {

    private final Event event;
    private final ClassInfo classInfo;
    private final Object[] objects;

    public StoreTask(Event event, ClassInfo classInfo, Object[] objects) {
        this.event = event;
        this.classInfo = classInfo;
        this.objects = objects;
    }

    /**
     * Every exception from the store step is rethrown wrapped in an unchecked XEPException,
     * because Runnable.run can't throw checked ones. This includes an XEPException.
     */
    public void run() {
        try {
            event.runStoreTask(objects, classInfo);
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }
}
