package com.quatalor.embedded.core.analytics.sdk;

import android.util.Log;

import com.quatalor.core.analytics.FillrBaseAnalytics;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;

import java.util.HashMap;

/**
 * Class for logging relevant mixpanel analytics regarding main screen ad hoc events and issues.
 * <p/>
 * Intended for use with {@link FESDKMainActivity}.
 */
public class MainScreenAnalytics extends FillrBaseAnalytics {

    /**
     * These ids mean something only to this class's sendEvent. AnalyticsFillrToolbar uses 0 and 1
     * for other events.
     */
    public static final int PinModalCreatePin = 0;
    public static final int PinModalSkip = PinModalCreatePin + 1;

    /**
     * A null or blank value sends the events with no properties.
     */
    private String originatingView;

    public MainScreenAnalytics(FESDKMainActivity context, String originatingView) {
        super(context);
        this.originatingView = originatingView;
    }

    /**
     * Send particular event as identified by the given event identifier.
     *
     * @param id identifier of the event to be sent
     */
    @Override
    public void sendEvent(int id) {
        switch (id) {
            case PinModalCreatePin:
                trackPinModalCreatePin();
                break;
            case PinModalSkip:
                trackPinModalSkip();
                break;
            // An unknown id only logs an error, and no event is sent.
            default:
                Log.e(this.getClass().getSimpleName(), "Error - Please check analytics method");
        }
    }

    private void trackPinModalSkip() {
        if (originatingView != null && !originatingView.trim().equals("")) {
            final HashMap<String, String> mixpanelProperties = new HashMap<>();
            mixpanelProperties.put("originating_view", "settings");
            sendMixPanelEvent("Pin Modal Skip", mixpanelProperties);
        } else {
            sendMixPanelEvent("Pin Modal Skip");
        }
    }

    private void trackPinModalCreatePin() {
        if (originatingView != null && !originatingView.trim().equals("")) {
            final HashMap<String, String> mixpanelProperties = new HashMap<>();
            mixpanelProperties.put("originating_view", "settings");
            sendMixPanelEvent("Pin Modal Create", mixpanelProperties);
        } else {
            sendMixPanelEvent("Pin Modal Create");
        }
    }
}
