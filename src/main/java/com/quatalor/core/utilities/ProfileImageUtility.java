package com.quatalor.core.utilities;

/**
 * The profile photo on the home screen. HomeFragment declares one but never makes it, so there is
 * no view to set.
 */
public class ProfileImageUtility {

    public void setIfPreviouslySelected() {
    }
}
