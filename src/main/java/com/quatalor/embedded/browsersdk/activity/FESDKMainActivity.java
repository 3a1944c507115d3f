/*
 * Decides which PIN screen to show from the boolean and string extras of its start intent: change
 * PIN, create PIN, enter PIN, or fill directly, with a skip-or-create dialog when no PIN exists.
 * onCreate copies the extras into fields before the parent's setup runs, and initView picks the
 * screen from those fields. Every PIN screen is an FESDKPinFragment configured by a Bundle of
 * flags and placed in frontViewFrame, after which setGlobalListener is called. The shouldFinish
 * flag ties the dialog's buttons to its dismiss listener, deciding whether dismissing ends the
 * activity.
 */
package com.quatalor.embedded.browsersdk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.core.R;
import com.quatalor.core.customviews.LinkClickableSpan;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.RichTextUtils;
import com.quatalor.embedded.browsersdk.fragment.FEFillrFormApproveFragment;
import com.quatalor.embedded.browsersdk.fragment.FESDKPinFragment;
import com.quatalor.embedded.core.analytics.sdk.MainScreenAnalytics;
import com.quatalor.embedded.profile.UserGeneratedProfile;
import com.quatalor.embedded.settings.FEPinSettingsFragment;
import com.quatalor.embedded.settings.FESettingsFragment;
import com.quatalor.service.DownloadSchemaService;
import com.quatalor.sync.FESyncFragment;

/**
 * Activity that prompts for the PIN before a fill, or to create or change it.
 */
@SuppressWarnings("deprecation")
public class FESDKMainActivity extends FillrBSDKProfileDataApproveActivity
		implements RichTextUtils.SpanConverter<URLSpan, LinkClickableSpan> {
	/**
	 * To change the PIN
	 */
	public static final String EXTRA_CHANGE_PASSWORD = "FESDKMainActivity_EXTRA_CHANGE_PASSWORD";

	/**
	 * To create the PIN
	 */
	public static final String EXTRA_CREATE_PASSWORD = "FESDKMainActivity_EXTRA_CREATE_PASSWORD";

	/**
	 * To load the profile after successfully entering the correct PIN
	 */
	public static final String EXTRA_LOAD_PROFILE = "FESDKMainActivity_EXTRA_LOAD_PROFILE";
	
	/**
	 * To toggle from enter pin to enter password or vice versa
	 */	
	public static final String EXTRA_LOAD_PROFILE_TOGGLE_PIN = "FESDKMainActivity_EXTRA_TOGGLE_PASSWORD";
	
	/**
	 * Extras to know the originating view when Pin screen is called
	 */
	public static final String EXTRA_ORIGINATING_VIEW = "FESDKMainActivity_EXTRA_ORIGINATING_VIEW";
	/**
	 * Int extra paired with EXTRA_ORIGINATING_VIEW; getSubTitleText matches it against each
	 * originating screen's request code.
	 */
	public static final String EXTRA_ORIGINATING_CODE = "FESDKMainActivity_EXTRA_ORIGINATING_CODE";

	/**
	 * Set by the first tap on the tour flipper so later taps do not restart the page change and
	 * fade.
	 */
	private boolean nextTapped = false;

	/**
	 * True while the skip dialog should end the activity on dismiss; buttons that continue the
	 * flow clear it before dismissing.
	 */
	private boolean shouldFinish = false;

	private boolean isChangePIN = false;

	private boolean isLoadPin = false;

	private boolean isCreatePassword = false;

	/**
	 * Default of -1 when the extra is absent; passed unchanged to every PIN fragment under
	 * FE_SDK_TOGGLE_PASSWORD.
	 */
	private int togglePassoword = -1;
	
	private String originatingView = null;
	private int originatingCode = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mbIsActive = true;
		fragmentManager = getSupportFragmentManager();

		Intent intent = getIntent();

		if(intent != null) {
			// Missing boolean extras default to false, so an intent with no extras leads initView
			// to the no-PIN or fill branch.
			isChangePIN = intent.getBooleanExtra(EXTRA_CHANGE_PASSWORD, false);
			isLoadPin = intent.getBooleanExtra(EXTRA_LOAD_PROFILE, false);
			isCreatePassword = intent.getBooleanExtra(EXTRA_CREATE_PASSWORD, false);
			togglePassoword = intent.getIntExtra(EXTRA_LOAD_PROFILE_TOGGLE_PIN, -1);
			originatingView = intent.getStringExtra(EXTRA_ORIGINATING_VIEW);
			originatingCode = intent.getIntExtra(EXTRA_ORIGINATING_CODE, -1);
		}

		// Called after the extras are read so the mode fields are already set when the parent
		// activity's creation runs.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initView() {

		// Runs on every path, before any screen is chosen.
		preferenceStore.markSignUpCompleted(true);

		// Checked in priority order: change, then create, then load, then the no-PIN case, then a
		// direct fill; the first true flag wins.
		if (isChangePIN) {
			showChangePinFragment();
		} else if(isCreatePassword){

			// Create mode skips the dialog only when launched from the PIN settings or sync
			// screen; a null originating view gets the dialog.
			if(isOriginatingViewSettingsFrag()){
				showCreatePinFragment();
			}else {
				showSkipSignUpDialog();
			}

		} else if(isLoadPin) {
			showEnterPinFragment();
		} else if (!preferenceStore.hasPinSetup()) {
			showSkipSignUpDialog();
		} else {
			showPinAndDoFill();

		}
	}

	/**
	 * Check if request came from the PIN settings or sync view via intent.
	 */
	private boolean isOriginatingViewSettingsFrag() {
		return (originatingView != null && originatingView.equals(FEPinSettingsFragment.TAG))||
				(originatingView != null && originatingView.equals(FESyncFragment.TAG));
	}

	/**
	 * Shows the tour dialog only once.
	 * @param lstner listener called when the tour is dismissed
	 */
	@Override
	public void showTourDialog(DialogInterface.OnDismissListener lstner) {
		// hasTourShown is set after showing, so repeated calls in the same activity show the tour
		// once.
		if(!hasTourShown) {
			showTour( FESDKMainActivity.this, lstner );
			hasTourShown = true;
		}
	}

	public Dialog showTour(final Context context, DialogInterface.OnDismissListener onDismissListener) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window dialogWindow = dialog.getWindow();
		if(dialogWindow != null){
			dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialogWindow.setWindowAnimations(R.style.tour_dialog_entry_animation);
		}

		dialog.setContentView(R.layout.tour_main_dialog);

		dialog.setOnDismissListener(onDismissListener);

		final ViewFlipper viewFlipper = (ViewFlipper) dialog.findViewById(R.id.tour_view_flipper);

		Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);

		viewFlipper.setInAnimation(fadeInAnimation);
		viewFlipper.setOutAnimation(fadeOutAnimation);

		// Tapping the flipper flips to the next page, then fades it out after a 2600 ms start
		// offset and dismisses the dialog when that fade ends, which runs onDismissListener.
		viewFlipper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!nextTapped) {
					nextTapped = true;

					viewFlipper.showNext();

					Animation fadeAnimation = AnimationUtils.loadAnimation(FESDKMainActivity.this, R.anim.fade_out);
					fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							dialog.dismiss();
						}
					});
					fadeAnimation.setStartOffset(2600);
					// Clears any running animation on the flipper before the delayed fade starts.
					viewFlipper.clearAnimation();
					viewFlipper.startAnimation(fadeAnimation);
				}
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * Based on the value of isCreatePassword and isChangePIN,  either
	 * 		- end activity
	 * 		- create pin fragment
	 * 		- change pin fragment
	 *      - start fill operation
	 *
	 * @return Dialog
	 */
	public Dialog showSkipSignUpDialog() {
		// Set first so that dismissing the dialog without a button, such as with back, finishes
		// the activity.
		shouldFinish = true; // to cancel the action and finish the activity if necessary
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		if(window != null){
			window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
		dialog.setContentView(R.layout.skip_pin_dialog);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if(shouldFinish) {
					finish();
				}
			}
		});

		Button skipPinButton = (Button) dialog.findViewById(R.id.btn_sign_up_dialog_skip);
		Button createPinButton = (Button) dialog.findViewById(R.id.btn_sign_up_dialog_create_pin);
		TextView termsAndConditions = (TextView) dialog.findViewById(R.id.fe_terms_conditions);
		String termsTextStr = getString(R.string.fe_terms_conditions);
		// Swaps every "fillrweb" substring in the terms string for "http" before HTML parsing, so
		// those anchors become ordinary URL spans.
		Spanned spanned = Html.fromHtml(termsTextStr.replace("fillrweb", "http"));

		termsAndConditions.setText(spanned);
		termsAndConditions.setLinkTextColor(getResources().getColor(android.R.color.white));
		termsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

		// Passes this activity as the SpanConverter, so convert turns each URLSpan in the terms
		// text into a LinkClickableSpan.
		termsAndConditions.setText(RichTextUtils.replaceAll((Spanned)termsAndConditions.getText(), URLSpan.class, this));

		skipPinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				FESettingsFragment.setPinModalShown(FESDKMainActivity.this, true);
				// start the profile setup
				UserGeneratedProfile userGeneratedProfile = new UserGeneratedProfile(FESDKMainActivity.this);
				userGeneratedProfile.startProfileSetup();

				// Create mode returns RESULT_OK to the caller and ends; other modes except change
				// go on to the fill with shouldFinish cleared. In change mode shouldFinish stays
				// true, so the dismiss below finishes the activity.
				if(isCreatePassword) {
					setResult(RESULT_OK);
					finish();
				} else if(!isChangePIN){
					shouldFinish = false;
					showPinAndDoFill();
				}

				sendAnalyticsEvent(MainScreenAnalytics.PinModalSkip, new MainScreenAnalytics(FESDKMainActivity.this, originatingView));
				dialog.dismiss();
			}
		});

		createPinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				FESettingsFragment.setPinModalShown(FESDKMainActivity.this, true);
				// Cleared before dismiss so the dismiss listener does not finish the activity
				// while the PIN screen is being shown.
				shouldFinish = false;
				sendAnalyticsEvent(MainScreenAnalytics.PinModalCreatePin, new MainScreenAnalytics(FESDKMainActivity.this, originatingView));

				// Create and change modes both open the create screen; any other mode goes
				// straight to the fill path.
				if (isCreatePassword) {
					showCreatePinFragment();
				} else if (isChangePIN) {
					// Change mode shows this dialog only when there is no PIN to change.
					showCreatePinFragment();
				} else {
					showPinAndDoFill();
				}
				dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

	@Override
	public boolean shouldShowSignUp() {
		// for Embedded, we shouldnt show sign up.
		return false;
	}

	@Override
	public LinkClickableSpan convert(URLSpan span) {
		// Tapping a terms link hides the soft keyboard and opens the download dialog for the
		// link's URL instead of following it directly.
		return new LinkClickableSpan(span.getURL(), new LinkClickableSpan.OnClickListener() {
			@Override
			public void onClick(String url) {
				GeneralUtilities.hideKeyboard(FESDKMainActivity.this);
				GeneralUtilities.showDownloadDialog(FESDKMainActivity.this, url);
			}
		});
	}

	/**
	 * Fills right away if a stored PIN can be loaded, otherwise shows the Pin fragment
	 */
	@Override
	protected void showPinAndDoFill() {
		// A fresh Handler bound to the main looper is created on each call.
		handler = new Handler(getMainLooper());

		// If a stored PIN can be loaded, use that to authorise the fill attempt.
		if(profileStore != null && profileStore.loadStoredPin()) {
			loadFillView();
			startService(new Intent(this, DownloadSchemaService.class));
		} else {
			replaceFragment(getApproveFragment(), FillrFormApproveFragment.TAG, R.id.fragment_container);
			replaceFragment(new FESDKPinFragment(), "FillrPinFragment", R.id.frontViewFrame);
		}

		setGlobalListener();
	}

	/**
	 * Shows Pin fragment for Changing Pin
	 */
	private void showChangePinFragment() {
		// Needs a real, non-default PIN; otherwise the skip dialog appears, and its create button
		// then opens the create screen.
		if (!preferenceStore.isDefaultPin() && preferenceStore.hasPinSetup()) {
			FESDKPinFragment fragment = new FESDKPinFragment();
			Bundle bundle = new Bundle();
			// The three PIN screens differ only in this mode flag and the optional subtitle; all
			// use the same tag and container, so each replaces whatever PIN fragment is showing.
			bundle.putBoolean("FE_SDK_PIN_CHANGE", true);
			bundle.putInt("FE_SDK_TOGGLE_PASSWORD", togglePassoword);
			fragment.setArguments(bundle);
			replaceFragment(fragment, "FillrPinFragment", R.id.frontViewFrame);
			setGlobalListener();
		} else {
			showSkipSignUpDialog();
		}
	}

	/**
	 * Show the Pin fragment for creating a Pin
	 */
	private void showCreatePinFragment() {
		FESDKPinFragment fragment = new FESDKPinFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("FE_SDK_PIN_CREATE", true);
		bundle.putString("FE_SDK_SUB_TITLE_TEXT", getSubTitleText());
		bundle.putInt("FE_SDK_TOGGLE_PASSWORD", togglePassoword);
		fragment.setArguments(bundle);
		replaceFragment(fragment, "FillrPinFragment", R.id.frontViewFrame);
		setGlobalListener();
	}

	/**
	 * Show the Pin fragment for entering a Pin
	 */
	private void showEnterPinFragment() {
		FESDKPinFragment fragment = new FESDKPinFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("FE_SDK_PIN_ENTRY", true);
		bundle.putInt("FE_SDK_TOGGLE_PASSWORD", togglePassoword);
		bundle.putString("FE_SDK_SUB_TITLE_TEXT", getSubTitleText());
		fragment.setArguments(bundle);
		replaceFragment(fragment, "FillrPinFragment", R.id.frontViewFrame);
		setGlobalListener();
	}
	
	private String getSubTitleText() {
		// Each subtitle needs both the originating view tag and its request code to match, e.g.
		// the sync view with REQUEST_CODE_EXPORT gives the create text in create mode and the
		// enter text otherwise.
		if(originatingView != null && originatingView.equals(FEPinSettingsFragment.TAG) && originatingCode == FEPinSettingsFragment.REQUEST_CODE_TOGGLE_PIN) {
			return getString(R.string.enter_pin_settings);
		} else if(originatingView != null && originatingView.equals(FESettingsFragment.TAG) && originatingCode == FESettingsFragment.REQUEST_CODE_PROFILE) {
			return getString(R.string.enter_pin_feature);
		} else if(originatingView != null && originatingView.equals(FESyncFragment.TAG) && originatingCode == FESyncFragment.REQUEST_CODE_EXPORT) {
			return isCreatePassword ? getString(R.string.create_pin_feature) : getString(R.string.enter_pin_feature);
		}
		// No match, including a null originating view, sends a null subtitle to the fragment.
		return null;
	}

	@Override
	public FillrFormApproveFragment getApproveFragment(boolean startFillProcess) {
		// Each call builds a new fragment and stores it in approveFragment, replacing the previous
		// reference; the flag is passed under the key "com.quatalor.startfillrprocess".
		approveFragment = new FEFillrFormApproveFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.quatalor.startfillrprocess", startFillProcess);
		approveFragment.setArguments(bundle);
		return approveFragment;
	}
}
