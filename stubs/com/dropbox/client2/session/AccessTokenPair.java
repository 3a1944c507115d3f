package com.dropbox.client2.session;

/**
 * Stand-in for com.dropbox.client2.session.AccessTokenPair of the Dropbox Core SDK v1: an OAuth1
 * access token and secret. Nothing reads them back, so neither is kept.
 */
public final class AccessTokenPair {

    public AccessTokenPair(String key, String secret) {
    }
}
