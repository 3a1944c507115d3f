/*
 * Base activity that builds the shared services each screen needs before a subclass sets up its
 * views. These are app initialisation, preferences, a Google API client with Places geo data, the
 * fragment manager, the consumer API client and analytics. It tracks whether the screen is in the
 * foreground and reports that to the API client before callbacks. It hosts fragments in one
 * container, and wires a custom action bar whose burger, logo and button all open the menu.
 */
package com.quatalor.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalor.FillrApplication;
import com.quatalor.core.analytics.FillrAnalyticsProvider;
import com.quatalor.core.analytics.FillrBaseAnalytics;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClient;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;

public abstract class BaseActionbarActivity extends AppCompatActivity implements 
ConsumerAPIClientListener, GoogleApiClient.OnConnectionFailedListener {

	protected AppPreferenceStore preferenceStore = null;

	protected GoogleApiClient mGoogleApiClient = null;
	/**
	 * True from onCreate, onResume or onActivityResult until onPause; onBeforeAPICallback returns
	 * it.
	 */
	protected boolean mbIsActive = false;
	protected FragmentManager fragmentManager = null;
	protected ActionBar mActionbar = null;
	protected TextView txtTitle = null;
	protected ImageView imgLogo = null;
	protected ImageButton imbButton = null;
	protected ConsumerAPIClient consumerAPIClient;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every service is created before onInitView runs, so subclasses can use them while
		// building their views.
		FillrApplication.getPopApplication(getApplicationContext()).init();
		mbIsActive = true;
		preferenceStore = new AppPreferenceStore(this);

		// create the Google Api Client with access to the Places Geo Data API
		mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Places.GEO_DATA_API).build();
		fragmentManager = getSupportFragmentManager();
		this.consumerAPIClient = new ConsumerAPIClient(this);
		mAnalytics = new FillrAnalyticsProvider(this);
		onInitView(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mbIsActive = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mbIsActive =false;
		// Queued analytics events are sent whenever the screen leaves the foreground.
		if (mAnalytics != null) {
			mAnalytics.flushEvents();
		}
	}

	public AppPreferenceStore getAppPreferenceStore() {
		return preferenceStore;
	}

	public void pushFragmentOntoStack(BaseFragment fragment, String sTag) {
		pushFragmentOntoStack(fragment, true, sTag); 
	}

	/**
	 * Adds on top of the current fragment rather than replacing it. When keep is true the step
	 * joins the back stack, so Back removes it. A null fragment or tag with a manager present does
	 * nothing; with no manager the activity finishes.
	 */
	public void pushFragmentOntoStack(Fragment fragment, boolean keep, String stack) {
		if (fragment != null && stack != null && fragmentManager != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(R.id.fragment_container, fragment, stack);
			if (keep)
				ft.addToBackStack(stack);
			ft.commit();
		} else if (fragmentManager == null) {
			finish();
		}
	}

	/**
	 * The action bar is recolored for the incoming fragment; the step is not added to the back
	 * stack, so Back cannot restore the old fragment.
	 */
	public void replaceFragment(BaseFragment fragment, String sTag) {
		if (fragment != null && sTag != null && fragmentManager != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.fragment_container, fragment, sTag);
			setActionbarColor(fragment);
			ft.commit();
		}
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// A result is delivered before onResume, so the screen is marked active for API callbacks
		// that arrive then.
		mbIsActive = true;
	}

	View.OnClickListener onMenuToggleClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onMenuToggled();
		}
	};

	protected abstract void setActionbarColor(BaseFragment fragment);
	public void setMenuProfileImage() {}
	public void showLogo() {}
	public void setMenuSubTitle() {}
	public void setLaunchedInAppActivity () {}

	/**
	 * The layout must contain the burger, title, logo and button views, or the calls below fail.
	 * The toolbar must become the support action bar before getSupportActionBar can return it.
	 */
	protected void setCustomActionBar(View customView) {
		RelativeLayout layoutRight = (RelativeLayout) customView.findViewById(R.id.f_menu_burger);
		layoutRight.setOnClickListener(onMenuToggleClicked);

		txtTitle=(TextView) customView.findViewById(R.id.f_txt_title);
		imgLogo=(ImageView) customView.findViewById(R.id.f_logo);
		imbButton = (ImageButton) customView.findViewById(R.id.f_menu_burger_image); 


		imgLogo.setOnClickListener(onMenuToggleClicked);
		imbButton.setOnClickListener(onMenuToggleClicked);

		setSupportActionBar((Toolbar)findViewById(R.id.my_awesome_toolbar));

		mActionbar =  getSupportActionBar();
		mActionbar.setCustomView(customView);
		mActionbar.show();

		mActionbar.setDisplayShowCustomEnabled(true);
		// An empty title leaves only the custom view visible in the bar.
		mActionbar.setTitle("");
	}

	/**
	 * Blank titles are ignored. The imgLogo check means this works only after setCustomActionBar
	 * has run; then the text replaces the logo.
	 */
	public void setTitle(String title) {
		if(title != null && !title.trim().isEmpty()){
			if(imgLogo !=null){
				txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(title);
			imgLogo.setVisibility(View.GONE);
			}
		}

	}

	abstract public boolean shouldShowSignUp();

	abstract public void onMenuToggled();
	abstract public void onInitView(Bundle savedInstanceState);


	@Override
	public void onConnectionFailed(final ConnectionResult result) {
	}

	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

	/**
	 * Created in onCreate; until then the analytics helpers below do nothing.
	 */
	protected FillrAnalyticsProvider mAnalytics = null;


	@Override
	public boolean onBeforeAPICallback() {
		return mbIsActive;
	}

	@Override
	public void onConsumerAPILog(int requestId, String log) {
	}

	@Override
	public void onConsumerAPICallProgressStart(int requestId, String progressText) {
	}

	@Override
	public void onConsumerAPICallProgressEnd(int requestId, ConsumerAPIResponse response) {
	}

	@Override
	public void onConsumerAPIError(int requestId, APIEndpoint endpoint, ConsumerClientException exception) {

	}

	@Override
	public void onConsumerAPIData(int requestId, APIEndpoint endpoint, ModelBase data) {
	}

	public void sendAnalyticsEvent(int eventType, FillrBaseAnalytics analyticsInterface) {
		if (mAnalytics != null) {
			mAnalytics.sendAnalytics(analyticsInterface, eventType);
		}
	}

	public void setPeopleProps(String property, Object value) {
		if (mAnalytics != null) {
			mAnalytics.setPeopleProps(property, value);
		}
	}
}
