/*
 * Strict less-than test of a candidate against a fixed numeric bound, with the same type dispatch
 * as GT.
 */
package com.selberix.gds.query;

import com.selberix.gds.Util;

public class LT extends Query {

    private final Number value;

    public LT( String k, Number v ) {
        this.key  = k;
        Util.validateNumericType(v);
        this.value = v;
    }

    /**
     * Bound 10 with candidate 9 gives true, while equal values give false because the comparison
     * is strict.
     */
    public boolean apply( Object candidate ) {
        if (value instanceof Integer) {
            return ((Integer) candidate) < ((Integer) value);
        }
        else if (value instanceof Long) {
            return ((Long) candidate) < ((Long) value);
        }
        else {
            return ((Double) candidate) < ((Double) value);
        }
    }

}
