package com.quatalor.home;

/**
 * Implemented by the activity that hosts HomeFragment.
 */
public interface OnFillRFragmentListener {
}
