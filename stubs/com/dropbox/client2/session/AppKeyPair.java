package com.dropbox.client2.session;

/**
 * Stand-in for com.dropbox.client2.session.AppKeyPair of the Dropbox Core SDK v1: the app's key and
 * secret. The local stand-in checks neither, so neither is kept.
 */
public final class AppKeyPair {

    public AppKeyPair(String key, String secret) {
    }
}
