package com.dropbox.client2.exception;

/**
 * Stand-in for com.dropbox.client2.exception.DropboxException of the Dropbox Core SDK v1: a failed
 * transfer.
 */
public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
