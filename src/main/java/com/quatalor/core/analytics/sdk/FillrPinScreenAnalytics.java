/*
 * Records analytics for the PIN screens, choosing one of five private senders from an int code 0
 * to 4 in sendEvent. The two login codes send only a FillrGASDKAnalyticsHelper tracking call under
 * the screenName string. The three SDK sign-up codes send that call under mSDKSignUpScreen and
 * also a Mixpanel event with the same label. The authentication store given to the constructor is
 * read only when the auth code fires.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.analytics.FillrBaseAnalytics;
import com.quatalor.core.analytics.FillrGASDKAnalyticsHelper;

import net.nordedex.preferences.AuthenticationStore_;

public class FillrPinScreenAnalytics extends FillrBaseAnalytics {
    private static final String screenName = "SDK Pin Screen";
    private static final String mSDKSignUpScreen = "SDK-SignUp Pin Screen";
    private static final String mActivityDefault = "PIN_ACTIVITY_DEFAULT";
    /**
     * Set once in the constructor and may be null; pinScreenAuth handles that case by reporting
     * PIN_OFF.
     */
    AuthenticationStore_ mAuthStore = null;

    public static final int pinScreenInit = 0;
    public static final int pinScreenAuth = 1;
    public static final int pinScreenInitSDK = 2;
    public static final int create1stPin = 3;
    public static final int createConfirmPin = 4;

    public FillrPinScreenAnalytics(Context context, AuthenticationStore_ AuthStore) {
        super(context);
        this.mAuthStore = AuthStore;
    }

    private void pinScreenInit(){
        FillrGASDKAnalyticsHelper.sendTrackingInfo(
                mContext, screenName, "PIN_ACTIVITY", "LOGIN", "SDK SignUp Screen");
    }


    private void pinScreenAuth(){
        // The last argument is PIN_ON only when a store exists and getEncrptedPin returns
        // non-null. A missing store or a null pin both give PIN_OFF, and the store is checked
        // first so it is never dereferenced when null.
        FillrGASDKAnalyticsHelper.sendTrackingInfo(
                mContext, screenName, "FILLAPP_AUTH", "LOGIN",  ((null != mAuthStore) && (null != mAuthStore.getEncrptedPin())) ? "PIN_ON": "PIN_OFF");
    }

    private void pinScreenInitSDK(){
        FillrGASDKAnalyticsHelper.sendTrackingInfo(
                mContext, mSDKSignUpScreen, mActivityDefault, "Pin Entry View", "Pin Entry View");
        //Mixpanel
        sendMixPanelEvent(mActivityDefault,"Pin Entry View");
    }

    private void create1stPin(){
        FillrGASDKAnalyticsHelper.sendTrackingInfo(
                mContext, mSDKSignUpScreen, mActivityDefault, "Pin Entry Event 1", "Pin Entry Event 1");
        //Mixpanel
        sendMixPanelEvent(mActivityDefault,"Pin Entry Event 1");
    }

    private void createConfirmPin(){
        FillrGASDKAnalyticsHelper.sendTrackingInfo(
                mContext, mSDKSignUpScreen, mActivityDefault, "Pin Entry Event 2", "Pin Entry Event 2");
        //Mixpanel
        sendMixPanelEvent(mActivityDefault,"Pin Entry Event 2");
    }

    @Override
    public void sendEvent(int method) {
        // Codes outside 0 to 4 fall to the default branch and are logged, and no event is sent for
        // them.
        switch (method) {
            case pinScreenInit:
                pinScreenInit();
                break;
            case pinScreenAuth:
                pinScreenAuth();
                break;

            case pinScreenInitSDK:
                pinScreenInitSDK();
                break;
            case create1stPin:
                create1stPin();
                break;
            case createConfirmPin:
                createConfirmPin();
                break;
            default:
                Log.e(this.getClass().getSimpleName(), "Error - Please check analytics method");
                break;
        }
    }

}
