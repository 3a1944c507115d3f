package com.quatalor.browsersdk.fragments;

/**
 * The sign-up screen of the first-run flow; the activity shows its Next button while it is on top.
 */
public class FillrSignUpFragment extends FillrBSDKBaseFragment {
}
