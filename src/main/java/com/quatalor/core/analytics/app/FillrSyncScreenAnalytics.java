/*
 * Turns an integer event code into a tracking call for the sync screen. sendEvent switches on the
 * code, and each known code calls FillrGAAnalyticsHelper.sendTrackingInfo with the inherited
 * mContext, the SCREEN name, the fixed string SYNC, either IMPORT or EXPORT, and an empty last
 * argument.
 */
package com.quatalor.core.analytics.app;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.analytics.FillrBaseAnalytics;
import com.quatalor.core.analytics.FillrGAAnalyticsHelper;

public class FillrSyncScreenAnalytics extends FillrBaseAnalytics {

    private static final String SCREEN = "SYNC SCREEN";

    /**
     * Codes are plain ints passed to sendEvent: 0 selects import, 1 selects export, and any other
     * value reaches the default branch and is only logged.
     */
    public static final int SYNC_IMPORT = 0;
    public static final int SYNC_EXPORT = 1;

    public FillrSyncScreenAnalytics(Context context) {
        super(context);
    }

    @Override
    public void sendEvent(int method) {
        switch (method) {
            case SYNC_IMPORT:
                syncImport();
                break;
            case SYNC_EXPORT:
                syncExport();
                break;
            default:
                Log.e(this.getClass().getSimpleName(), "Error - Please check analytics method");
                break;
        }
    }

    private void syncImport(){
        FillrGAAnalyticsHelper.sendTrackingInfo(
                mContext, SCREEN, "SYNC", "IMPORT", "");
    }

    private void syncExport(){
        FillrGAAnalyticsHelper.sendTrackingInfo(
                mContext, SCREEN, "SYNC", "EXPORT", "");
    }

}
