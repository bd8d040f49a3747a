/*
 * Matches String candidates that begin with a fixed, case-sensitive prefix; a non-String candidate
 * throws ClassCastException.
 */
package com.selberix.gds.query;

public class StartsWith extends Query {


    private final String pattern;

    public StartsWith( String k, String p ) {
        this.key = k;
        this.pattern = p;
    }

    public boolean apply(Object candidate) {
        return ((String) candidate).startsWith( pattern );
    }

}
