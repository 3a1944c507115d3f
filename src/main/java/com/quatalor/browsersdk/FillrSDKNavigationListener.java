package com.quatalor.browsersdk;

/**
 * Implemented by an SDK screen that handles the activity's Next button itself.
 */
public interface FillrSDKNavigationListener {
    void onNextPressed();
}
