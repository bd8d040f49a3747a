package com.selberix.globals;

/**
 * Thrown by the globals API and the in-process database connections when the server refuses a
 * call or the call is invalid.
 */
public class GlobalsException extends RuntimeException {

    private final int code;

    public GlobalsException(String message) {
        // Code 0 stands for "no code given".
        this(message, 0);
    }

    public GlobalsException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * @return the error code given with the message, 0 when none was given
     */
    public int getCode() {
        return code;
    }
}
