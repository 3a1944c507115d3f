/*
 * Records analytics for the form fill screen by mapping int codes 0 to 3 to private senders in
 * sendEvent. The init code goes only to FillrGASDKAnalyticsHelper, and the sign-up code goes to
 * that helper and to the inherited sendMixPanelEvent. The two fill codes go only to
 * sendMixPanelEvent. Every Mixpanel call passes the mActivityDefault string as its first argument.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.analytics.FillrBaseAnalytics;
import com.quatalor.core.analytics.FillrGASDKAnalyticsHelper;

public class FillrFormApproveScreenAnalytics extends FillrBaseAnalytics {
    private final String mSDKFillScreen = "SDK-SignUp-Fill Screen";
    private final String mActivityDefault = "Fill_ACTIVITY_DEFAULT";

    /**
     * These public constants share names with private methods. In sendEvent a case label resolves
     * to the constant and a call resolves to the method, so adding a code needs a new constant, a
     * method and a matching case.
     */
    public static final int initScreen = 0;
    public static final int trackSignUpFill = 1;
    public static final int trackFill = 2;
    public static final int trackFirstTimeFill = 3;

    public FillrFormApproveScreenAnalytics(Context context) {
        super(context);
    }

    private void initScreen(){
        FillrGASDKAnalyticsHelper.sendTrackingInfo(
                mContext, "Fill View", "FILLEXT", "FILL", "Fill Initiated");
    }

    private void trackSignUpFill(){
        FillrGASDKAnalyticsHelper.sendTrackingInfo(
                mContext, mSDKFillScreen, mActivityDefault, "Sign Up Fill", "Sign Up Fill");
        //Mixpanel
        sendMixPanelEvent(mActivityDefault,"Sign Up Fill");
    }

    private void trackFill(){
        //Mixpanel
        sendMixPanelEvent(mActivityDefault,"Web Form Filled");
    }

    private void trackFillFirstTimeFill(){
        //Mixpanel
        sendMixPanelEvent(mActivityDefault,"Web Form Filled - 1st Time.");
    }

    @Override
    public void sendEvent(int method) {
        switch (method) {
            case initScreen:
                initScreen();
                break;
            case trackSignUpFill:
                trackSignUpFill();
                break;
            case trackFill:
                trackFill();
                break;
            case trackFirstTimeFill:
                // The constant trackFirstTimeFill dispatches to a method with a differently
                // ordered name, so search by this case rather than by name when changing it.
                trackFillFirstTimeFill();
                break;
            default:
                Log.e(this.getClass().getSimpleName(), "Error - Please check analytics method");
                break;
        }
    }

}
