package com.quatalor.core.analytics;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quatalor.browsersdk.utilities.FillrUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Mixpanel client. Every instance shares Mixpanel's one instance for the token, so
 * properties registered through any of them go with all later events.
 */
public class FillrAnalyticsProvider {

    static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    private MixpanelAPI mMixpanelAPI;

    public FillrAnalyticsProvider(Context context) {
        mMixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        mMixpanelAPI.getPeople().identify(FillrUtils.getDeviceId(context));
    }

    public void flushEvents() {
        mMixpanelAPI.flush();
    }

    public void sendAnalytics(FillrBaseAnalytics analytics, int eventType) {
        analytics.sendEvent(eventType);
    }

    public void setPeopleProps(String property, Object value) {
        mMixpanelAPI.getPeople().set(property, value);
    }

    /**
     * Registers the calling browser's dev key and package as super properties of every event.
     */
    public void setBrowserData(String devKey, String packageName) {
        JSONObject props = new JSONObject();
        try {
            props.put("dev_key", devKey);
            props.put("package_name", packageName);
        } catch (JSONException e) {
            Log.e(FillrAnalyticsProvider.class.getSimpleName(), "Unable to add properties to JSONObject", e);
        }
        mMixpanelAPI.registerSuperProperties(props);
    }
}
