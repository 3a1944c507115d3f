/*
 * View helpers: converting dp to pixels and hiding the keyboard through GeneralUtilities.
 */
package com.quatalor.core.customviews;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

import com.quatalor.core.utilities.GeneralUtilities;

/**
 * View helpers.
 */
public class Utils {

    /**
     * Converts dp to pixels for the display.
     */
    public static float dp2px(Resources resources, float dp) {
        // Multiplies by the display density, e.g. 16dp at density 2.0 gives 32px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static void hideKeyboard(Activity activity) {
        GeneralUtilities.hideKeyboard(activity);
    }
}
