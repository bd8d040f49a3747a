package com.selberix.gds.query;

import com.selberix.gds.DocumentMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A query over the documents of a DocumentMap. After execute, candidateIt walks the keys of the
 * matching documents.
 */
public abstract class Query {

    /** The field compared by a leaf query. */
    protected String key;
    protected DocumentMap documentMap;
    /** The keys of the matching documents. */
    protected Set<String> candidates;
    /** Walks the keys of the matching documents, in no particular order. */
    public Iterator<String> candidateIt;

    /**
     * Collects the documents whose value at key satisfies apply; documents with no value there are
     * left out.
     */
    public void execute(DocumentMap dm) {
        // Kept so that subclasses can read more of the map.
        this.documentMap = dm;
        // Each execute builds a new set. An iterator from an earlier run keeps walking the old
        // results.
        candidates = new HashSet<String>();
        for (String document : dm.documentKeys()) {
            Object value = dm.getValue(document, key);
            // apply never sees null, so subclasses need no null check.
            if (value != null && apply(value)) {
                candidates.add(document);
            }
        }
        // candidateIt stays null until the first execute.
        candidateIt = candidates.iterator();
    }

    /**
     * @return true when a document's value at key matches
     */
    public abstract boolean apply(Object candidate);
}
