/*
 * Maps integer event ids to Mixpanel events for the toolbar switch: sendEvent sends
 * FILLR_TOOLBAR_ON as "Fillr Turned On" and FILLR_TOOLBAR_OFF as "Fillr Turned Off", and only logs
 * an error for any other id.
 */
package com.quatalor.embedded.core.analytics.sdk;

import android.app.Activity;
import android.util.Log;

import com.quatalor.core.analytics.FillrBaseAnalytics;

/**
 * Sample implementation of using FillrBaseAnalytics Class.
 */
public class AnalyticsFillrToolbar extends FillrBaseAnalytics {

    public static final int FILLR_TOOLBAR_ON = 0;
    /**
     * Derived from FILLR_TOOLBAR_ON so the two ids stay distinct and consecutive (0 and 1) for the
     * switch in sendEvent.
     */
    public static final int FILLR_TOOLBAR_OFF = FILLR_TOOLBAR_ON + 1;

    public AnalyticsFillrToolbar(Activity context) {
        super(context);
    }

    @Override
    public void sendEvent(int id) {
        switch (id) {
            case FILLR_TOOLBAR_ON:
                trackFillrToolbarOn();
                break;
            case FILLR_TOOLBAR_OFF:
                trackFillrToolbarOff();
                break;
            default:
                // An unknown id sends no event at all; it is only logged under this class's simple
                // name.
                Log.e(this.getClass().getSimpleName(), "Error - Please check analytics method");
        }
    }


    private void trackFillrToolbarOn() {
        sendMixPanelEvent("Fillr Turned On");
    }

    private void trackFillrToolbarOff() {
        sendMixPanelEvent("Fillr Turned Off");
    }
}
