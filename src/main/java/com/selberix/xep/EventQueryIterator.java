/*
 * Adapts EventQuery.getNext to Iterator by looking one result ahead. hasNext fetches the next
 * object and caches it, and next hands out that object and clears the cache. A null from getNext
 * marks the end of the results.
 */
package com.selberix.xep;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the results of an executed EventQuery, one getNext at a time.
 */
public final class EventQueryIterator<E> implements Iterator<E> {

    private final EventQuery<E> query;
    private E next;

    public EventQueryIterator(EventQuery<E> query) {
        this.query = query;
    }

    public boolean hasNext() {
        // Because the cached result is kept, repeated hasNext calls do not consume results.
        if (next == null) {
            next = query.getNext(null);
        }
        return next != null;
    }

    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        E current = next;
        next = null;
        return current;
    }
}
