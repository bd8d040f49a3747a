/*
 * Matches a candidate equal to a fixed value by the candidate's own equals, so Integer 5 does not
 * match Long 5L.
 */
package com.selberix.gds.query;

public class Equals extends Query {

    private final Object value;

    public Equals( String k, Object v ) {
        this.key = k;
        this.value = v;
    }

    public boolean apply( Object candidate ) {
        return candidate.equals(value);
    }

}
