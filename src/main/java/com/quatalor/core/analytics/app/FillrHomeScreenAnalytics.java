/*
 * Maps an integer event code to a handler for the dashboard screen. Callers pass
 * DASHBOARD_VIEW_EVENT to sendEvent, which dispatches to a private method, and any other code is
 * only logged as an error.
 */
package com.quatalor.core.analytics.app;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.analytics.FillrBaseAnalytics;

import java.util.HashMap;

public class FillrHomeScreenAnalytics extends FillrBaseAnalytics {

    private static final String HOME_SCREEN = "HOME SCREEN";

    public static final int DASHBOARD_VIEW_EVENT    =0;

    public FillrHomeScreenAnalytics(Context context) {
        super(context);
    }

    @Override
    public void sendEvent(int method) {
        switch (method) {
            case DASHBOARD_VIEW_EVENT:
                dashboardViewed();
                break;
            default:
                // Unknown codes are logged under the runtime class's simple name rather than
                // thrown, so a wrong constant shows up only as this log line.
                Log.e(this.getClass().getSimpleName(), "Error - Please check analytics method");
                break;
        }
    }

    private void dashboardViewed(){
        HashMap<String,String> props = new HashMap<String, String>();
    }

}
