package com.selberix.gds;

/**
 * Checks shared by the document queries.
 */
public final class Util {

    private Util() {}

    /**
     * Numeric comparisons take Integer, Long or Double values only.
     *
     * @throws IllegalArgumentException for any other value, null included
     */
    public static void validateNumericType(Number value) {
        // instanceof is false for null, so null is refused too. Short, Float and BigDecimal are
        // refused as well.
        if (!(value instanceof Integer || value instanceof Long || value instanceof Double)) {
            throw new IllegalArgumentException("Numeric value must be an Integer, Long or Double: " + value);
        }
    }
}
