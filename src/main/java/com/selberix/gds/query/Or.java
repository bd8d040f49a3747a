/*
 * Unions the candidate key sets of two subqueries, both run against the same DocumentMap.
 */
package com.selberix.gds.query;

import com.selberix.gds.DocumentMap;

import java.util.HashSet;

public class Or extends Query {


    private final Query query1;
    private final Query query2;

    public Or( Query q1, Query q2 ) {
        this.query1 = q1;
        this.query2 = q2;
    }

    public void execute(DocumentMap dm)
    {
        this.documentMap = dm;
        candidates = new HashSet<String>();
        if( query1 == null || query2 == null ) throw new RuntimeException("Invalid query");
        query1.execute( documentMap );
        query2.execute( documentMap );
        // The set drops duplicates, so {a,b} and {b,c} give {a,b,c}; the iterator is built only
        // after both additions so it covers the full union.
        candidates.addAll(query1.candidates);
        candidates.addAll(query2.candidates);
        candidateIt = candidates.iterator();
    }

    public boolean apply ( Object candidate ) {
        throw new UnsupportedOperationException("Not applicable for logical expressions.");
    }

}
