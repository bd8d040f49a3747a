package com.selberix.xep;

/**
 * Thrown by object persistence when the server refuses a call or the call is invalid.
 */
public class XEPException extends RuntimeException {

    public XEPException(String message) {
        super(message);
    }

    public XEPException(Throwable cause) {
        // Wraps the reflective exceptions that Deserializer meets.
        super(cause);
    }
}
