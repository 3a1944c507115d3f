package com.quatalor.core.analytics;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Base of a screen's analytics: sendEvent maps the screen's own event ids onto the send calls
 * below. Mixpanel queues the events and sends them in the background.
 */
public abstract class FillrBaseAnalytics {

    protected Context mContext;

    public FillrBaseAnalytics(Context context) {
        mContext = context;
    }

    public abstract void sendEvent(int eventId);

    public void sendMixPanelEvent(String event) {
        getMixpanel().track(event);
    }

    /**
     * The event is tracked under its name with the category as a property.
     */
    public void sendMixPanelEvent(String category, String event) {
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("category", category);
        sendMixPanelEvent(event, props);
    }

    public void sendMixPanelEvent(String event, HashMap<String, String> properties) {
        getMixpanel().track(event, new JSONObject(properties));
    }

    private MixpanelAPI getMixpanel() {
        return MixpanelAPI.getInstance(mContext, FillrAnalyticsProvider.MIXPANEL_TOKEN);
    }
}
