package com.dropbox.client2.session;

/**
 * Stand-in for com.dropbox.client2.session.AccessTokenPair of the Dropbox Core SDK v1: an OAuth1
 * access token and secret.
 */
public final class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
