/*
 * Intersects the candidate key sets of two subqueries, both run against the same DocumentMap.
 */
package com.selberix.gds.query;

import com.selberix.gds.DocumentMap;

import java.util.HashSet;

public class And extends Query {


    private final Query query1;
    private final Query query2;

    public And(Query q1, Query q2) {
        this.query1 = q1;
        this.query2 = q2;
    }

    public void execute( DocumentMap dm ) {
        this.documentMap = dm;
        candidates = new HashSet<String>();
        candidateIt = candidates.iterator();
        if( query1 == null || query2 == null ) throw new RuntimeException("Invalid query");
        query1.execute( documentMap );
        query2.execute( documentMap );
        // An empty or null side leaves candidates empty and candidateIt over that empty set.
        // Example: {a,b,c} and {b,c,d} give {b,c}.
        if( query1.candidates == null || query1.candidates.isEmpty() ) return;
        if( query2.candidates == null || query2.candidates.isEmpty() ) return;
        for ( String cand : query1.candidates) {
            if ( query2.candidates.contains(cand) ) {
                candidates.add(cand);
            }
        }
        // Recreated because the earlier iterator predates the additions and would fail fast with
        // ConcurrentModificationException when used.
        candidateIt = candidates.iterator();
    }

    public boolean apply ( Object candidate ) {
        throw new UnsupportedOperationException("Not applicable for logical expressions.");
    }

}
