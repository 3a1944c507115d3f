package com.quatalor.core;

import net.nordedex.schema.Element;

/**
 * Implemented by the fragment hosting an address lookup.
 */
public interface FillrBaseUIEventListener {

    /**
     * Called after looked-up address components are written to the profile.
     */
    void refreshView();

    /**
     * Called when the user chooses to type the address in; the element may be null.
     */
    void onManualEntry(Element element);
}
