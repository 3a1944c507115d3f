/*
 * Lazily creates one shared Schema per process and loads it through BaseSchema.loadSchema.
 */
package net.nordedex.schema;

import android.content.Context;

/**
 * The process-wide schema, loaded on first use.
 */
public final class Schema_ extends Schema
{
    private static Schema_ instance_;

    private Schema_() {
    }

    /**
     * Synchronized, so concurrent first calls load only once; an activity context passed in is not
     * handed to the long-lived instance.
     */
    public static synchronized Schema_ getInstance_(final Context context) {
        if (instance_ == null) {
            instance_ = new Schema_();
            instance_.loadSchema(context.getApplicationContext());
        }
        return instance_;
    }
}
