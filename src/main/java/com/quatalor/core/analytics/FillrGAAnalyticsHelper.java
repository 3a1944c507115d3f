package com.quatalor.core.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The app's screen hits. No hit library is part of the app, so a hit is only logged.
 */
public class FillrGAAnalyticsHelper {

    private static final String TAG = FillrGAAnalyticsHelper.class.getSimpleName();

    public static void sendTrackingInfo(Context context, String screen, String category, String action, String label) {
        Log.d(TAG, screen + " | " + category + " | " + action + " | " + label);
    }
}
