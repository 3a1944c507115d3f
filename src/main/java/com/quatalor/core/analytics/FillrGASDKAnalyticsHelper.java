package com.quatalor.core.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The SDK screens' hits, tagged with the calling browser's dev key. No hit library is part of the
 * app, so a hit is only logged.
 */
public class FillrGASDKAnalyticsHelper {

    private static final String TAG = FillrGASDKAnalyticsHelper.class.getSimpleName();

    private static String sDevKey;

    public static void init(String devKey) {
        sDevKey = devKey;
    }

    public static void sendTrackingInfo(Context context, String screen, String category, String action, String label) {
        Log.d(TAG, sDevKey + " | " + screen + " | " + category + " | " + action + " | " + label);
    }
}
