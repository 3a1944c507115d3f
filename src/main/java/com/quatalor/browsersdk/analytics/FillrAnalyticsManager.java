/*
 * Sends Fillr toolbar usage events to Mixpanel. A caller builds one manager per context and
 * developer key, then calls trackEvent, whose switch picks a private method for the event. Each of
 * those methods first refreshes the device identity and base properties, then records a fixed
 * event name. flushEvents pushes queued events out.
 */
package com.quatalor.browsersdk.analytics;

import android.content.Context;
import android.util.Log;

import com.quatalor.browsersdk.utilities.FillrUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class FillrAnalyticsManager {
	private MixpanelAPI mMixpanelAPI 	= null;
	private String mFillrDevKey = null;
	private Context mContext = null;
	
	public FillrAnalyticsManager(Context context, String fillrDevKey) {		
		mMixpanelAPI = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
		mContext = context;
		mFillrDevKey = fillrDevKey;		
	}
	
	/*
	 * Set base properties.
	 */
	private JSONObject setBaseProps() {
		JSONObject props = new JSONObject();
		try {
			// Identifies the people profile by device id so the properties set below attach to
			// this device.
			mMixpanelAPI.getPeople().identify(FillrUtils.getDeviceId(mContext));
			props.put("dev_key", mFillrDevKey);
			props.put("fillr_installed", FillrUtils.isPackageInstalled("com.quatalor", mContext));
			// Super properties are added to every later track call, so the event tracked next
			// carries the dev key and install flag.
			mMixpanelAPI.registerSuperProperties(props);
			mMixpanelAPI.getPeople().set(props);
		} catch (JSONException e) {
			Log.e(FillrAnalyticsManager.class.getSimpleName(), "Unable to add properties to JSONObject", e);
		}
		return props;
	}

	public void flushEvents(){
		if (mMixpanelAPI!=null){
			mMixpanelAPI.flush();
		}
	}
	
	public void trackEvent(FillrAnalyticsEvents event){
		// Passes -1 as the field action.
		trackEvent(event, -1);
	}
	
	public void trackEvent(FillrAnalyticsEvents event, int actionOnField) {
		switch(event){
		case FillrBarShown:
			trackFillrBarShown();
			break;
		case FillrUseSecureButton:
			trackSecureButtonClick();
			break;
		case FillrToolbarEnabled:
			trackFillrToolbarEnabled();
			break;
		case FillrToolbarDisabled:
			trackFillrToolbarDisabled();
			break;
		case FillrToolbarDismissed:
			trackFillrToolbarDimissed();
			break;
		// Events outside these five cases are only logged and never tracked.
		default:
			Log.e(FillrAnalyticsManager.class.getSimpleName(), "No event detected");
		
		}
	}

	private void trackFillrBarShown () {
		if (mMixpanelAPI != null) {
			setBaseProps();
			mMixpanelAPI.track("Fillr Bar Shown");
		}
	}
	private void trackSecureButtonClick(){
		if (mMixpanelAPI != null){
			setBaseProps();
			mMixpanelAPI.track("Secure Autofill Button");
		}
	}
	private void trackFillrToolbarEnabled() {
		if(mMixpanelAPI != null) {
			setBaseProps();
			mMixpanelAPI.track("Fillr Turned On");
		}
	}
	private void trackFillrToolbarDisabled() {
		if(mMixpanelAPI != null) {
			setBaseProps();
			mMixpanelAPI.track("Fillr Turned Off");
		}
	}
	private void trackFillrToolbarDimissed() {
		if(mMixpanelAPI != null) {
			setBaseProps();
			mMixpanelAPI.track("Fillr Keyboard Dismissed");
		}
	}
}
