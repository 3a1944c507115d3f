package net.nordedex;

import android.content.Context;

/**
 * The process-wide profile store, so a passcode set in one place is seen everywhere.
 */
public final class ProfileStore_ extends ProfileStore
{
    private static ProfileStore_ instance_;

    private ProfileStore_(final Context context) {
        super(context);
    }

    /**
     * One instance per application context.
     */
    public static synchronized ProfileStore_ getInstance_(final Context context) {
        if (instance_ == null || instance_.context != context.getApplicationContext()) {
            instance_ = new ProfileStore_(context.getApplicationContext());
        }
        return instance_;
    }
}
