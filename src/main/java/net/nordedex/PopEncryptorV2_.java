/*
 * Each getInstance_ call builds a new encryptor with no password yet set.
 */
package net.nordedex;

import android.content.Context;

public final class PopEncryptorV2_ extends PopEncryptorV2
{
    private PopEncryptorV2_() {
    }

    public static PopEncryptorV2_ getInstance_(final Context context) {
        return new PopEncryptorV2_();
    }
}
