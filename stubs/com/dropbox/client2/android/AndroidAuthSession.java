package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

/**
 * Stand-in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox Core SDK v1: the
 * access token. Sign-in goes through the stand-in AuthActivity.
 */
public class AndroidAuthSession {

    private String oauth2AccessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, String oauth2AccessToken) {
        this(appKeyPair);
        this.oauth2AccessToken = oauth2AccessToken;
    }

    /**
     * Opens the sign-in screen. Its answer is read with authenticationSuccessful() on resume.
     */
    public void startOAuth2Authentication(Context context) {
        AuthActivity.result = null;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * True when the sign-in screen handed back a token, secret and uid.
     */
    public boolean authenticationSuccessful() {
        Intent data = AuthActivity.result;
        return data != null && notEmpty(data.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN))
                && notEmpty(data.getStringExtra(AuthActivity.EXTRA_ACCESS_SECRET))
                && notEmpty(data.getStringExtra(AuthActivity.EXTRA_UID));
    }

    public void setOAuth2AccessToken(String token) {
        oauth2AccessToken = token;
    }

    /**
     * An OAuth1 pair replaces the OAuth2 token.
     */
    public void setAccessTokenPair(AccessTokenPair pair) {
        oauth2AccessToken = null;
    }

    public String getOAuth2AccessToken() {
        return oauth2AccessToken;
    }

    /**
     * Forgets the token and the last sign-in's answer.
     */
    public void unlink() {
        oauth2AccessToken = null;
        AuthActivity.result = null;
    }

    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
