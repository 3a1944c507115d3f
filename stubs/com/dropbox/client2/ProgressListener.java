package com.dropbox.client2;

/**
 * Stand-in for com.dropbox.client2.ProgressListener of the Dropbox Core SDK v1: told of the bytes
 * moved so far during a transfer.
 */
public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);
}
