/*
 * Each getInstance_ call makes a new store backed by a new AuthPreferences_ on the given context,
 * so no instance is shared.
 */
package net.nordedex.preferences;

import android.content.Context;

public final class AuthenticationStore_ extends AuthenticationStore
{
    private AuthenticationStore_(final Context context) {
        this.authPrefs = new AuthPreferences_(context);
    }

    public static AuthenticationStore_ getInstance_(final Context context) {
        return new AuthenticationStore_(context);
    }
}
