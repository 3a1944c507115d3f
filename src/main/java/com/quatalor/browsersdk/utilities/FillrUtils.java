/*
 * Device helpers: the ANDROID_ID with a fixed fallback, and whether an app is installed.
 */
package com.quatalor.browsersdk.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class FillrUtils {

    /**
     * The device's ANDROID_ID, or "NoAndroidId" when it cannot be read.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure.getString returns null when the setting is absent, which is the case the
        // fallback covers.
        return id != null ? id : "NoAndroidId";
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flags 0 asks for no extra package details. Only whether the lookup throws matters:
            // NameNotFoundException means no package has that name.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
