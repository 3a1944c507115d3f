package com.dropbox.client2.session;

/**
 * Stand-in for com.dropbox.client2.session.AppKeyPair of the Dropbox Core SDK v1: the app's key and
 * secret.
 */
public final class AppKeyPair {

    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
