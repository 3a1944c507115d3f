package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for com.dropbox.client2.android.AuthActivity of the Dropbox Core SDK v1, the sign-in
 * screen. There is no server here: it hands back a new OAuth2 token for the one local account at
 * once, in result, and finishes.
 */
public class AuthActivity extends Activity {

    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String EXTRA_ACCESS_SECRET = "ACCESS_SECRET";
    public static final String EXTRA_UID = "UID";

    /**
     * The last sign-in's answer; null until one finishes, and again after unlink.
     */
    public static Intent result = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        // An OAuth2 answer carries "oauth2:" as the token and the token itself as the secret.
        data.putExtra(EXTRA_ACCESS_TOKEN, "oauth2:");
        data.putExtra(EXTRA_ACCESS_SECRET, UUID.randomUUID().toString());
        data.putExtra(EXTRA_UID, "1");
        result = data;
        finish();
    }
}
