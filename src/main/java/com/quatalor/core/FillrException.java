package com.quatalor.core;

/**
 * The error handed to the error reporter: a message, or a caught exception as its cause.
 */
public class FillrException extends Exception {

    public FillrException(String message) {
        super(message);
    }

    public FillrException(Exception cause) {
        super(cause);
    }
}
