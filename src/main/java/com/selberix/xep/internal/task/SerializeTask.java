/*
 * Hands one slice of the object array, from start to end inclusive, to Event.runSerializeTask on a
 * worker thread, turning an interruption into an unchecked XEPException because run cannot throw
 * checked exceptions.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

/**
 * Runnable wrapper that serializes objects start to end (inclusive) for a parallel store.
 */
public final class SerializeTask implements Runnable {

    private final Event event;
    private final ClassInfo classInfo;
    private final Object[] objects;
    private final int start;
    private final int end;

    public SerializeTask(Event event, ClassInfo classInfo, Object[] objects, int start, int end) {
        this.event = event;
        this.classInfo = classInfo;
        this.objects = objects;
        this.start = start;
        this.end = end;
    }

    public void run() {
        try {
            // The whole array travels with the bounds, and Event does the slicing, so tasks built
            // over one array share it.
            event.runSerializeTask(objects, classInfo, start, end);
        } catch (InterruptedException ex) {
            throw new XEPException(ex);
        }
    }
}
