/*
 * Runs the approve-and-fill flow that a browser hands off: request data arrives in intent extras,
 * or in saved state after a restart, and a PIN screen, sign-up screen or approve screen is then
 * chosen from preference flags. Fragments are swapped into either the front view frame or the
 * fragment container, and each swap records the fragment that receives next-button presses. A
 * fields request is sent to the consumer API client; the mapping response is turned into
 * namespace-to-profile-value pairs and given to the registered FieldsRequestedListener. Closing
 * the flow reports timing to PerformanceStatsService. initActivity must run before any fragment
 * swap, because the swap methods need fragmentManager to be set.
 */
package com.quatalor.browsersdk.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.fragments.FillrBSDKBaseFragment;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.browsersdk.fragments.FillrIncompleteFieldsFragment;
import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.browsersdk.fragments.FillrSignUpFragment;
import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsProvider;
import com.quatalor.core.analytics.FillrGASDKAnalyticsHelper;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.customviews.Utils;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.service.DownloadSchemaService;
import com.quatalor.service.PerformanceStatsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONException;
import org.json.JSONObject;

public class FillrBSDKProfileDataApproveActivity extends BaseActionbarActivity implements
    FragmentManager.OnBackStackChangedListener {

  /**
   * Callback for a mapping request: receives the profile value for each returned namespace, in
   * response order, plus the error list from the response.
   */
  public static interface FieldsRequestedListener {
    public void onFieldsReceived(HashMap<String, String> fields, ArrayList<String> errors);
  }

  /**
   * Request code passed to getMappingFields and checked in both consumer API callbacks, so a
   * response is only treated as mapping data when this code comes back.
   */
  private static final int REQUEST_MAPPINGS_CODE = 1;

  /**
   * These keys name both the launching intent's extras and the saved-state entries, so
   * extractSDKData can read either source with the same keys.
   */
  private static final String EXTRA_KEY_ADDITONAL_INFO = "com.quatalor.additionalinfo";
  private static final String EXTRA_KEY_VERSION = "com.quatalor.sdkversion";
  private static final String EXTRA_KEY_SDK_PACKAGE = "com.quatalor.sdkpackage";
  private static final String EXTRA_KEY_DEV_KEY = "com.quatalor.devkey";
  private static final String EXTRA_KEY_SECRET_KEY = "com.quatalor.secretkey";
  private static final String EXTRA_KEY_FIELDS = "com.quatalor.jsonfields";

  private Button cancel_button;
  private Button next_button;
  private ImageButton fill_button;
  private ProgressBar mProgressIndicator;
  private FillrPinFragment pinFragment;
  private String mFields;
  private String mDevKey;
  private String mSecretKey;
  private JSONObject mappingInfo;
  /**
   * Namespaces from the last mapping response; null until a response arrives, and returned as is
   * by getProcessedFields.
   */
  private ArrayList<String> fieldNamespaces;
  private RelativeLayout mSecondaryRootView;
  private RelativeLayout mNavBar;
  protected FillrFormApproveFragment approveFragment;
  protected AppPreferenceStore preferenceStore = null;
  protected FragmentManager fragmentManager = null;
  private String mPackageName;
  private String mSDKVersion;
  protected ProfileStore profileStore;
  protected boolean hasTourShown = false;
  private LinearLayout frontView;
  private LinearLayout backView;
  protected Handler handler = null;
  protected boolean mbFirstTimeUser = false;
  /**
   * Listener from the most recent sendRequesToGetFields call; a later request replaces it, so only
   * the newest caller gets the response.
   */
  private FieldsRequestedListener mFieldDownloadListner;
  /**
   * Cleared in onPause and set again in onResume and onInitView; replaceFragment and
   * animateFragments skip their transaction while it is false.
   */
  private boolean mIsActive = false;

  /**
   * Fragment from the latest replace, push or animate call; the next button forwards presses to it
   * when it implements FillrSDKNavigationListener.
   */
  private FillrBSDKBaseFragment currentFragment = null;
  private String mAdditionalInfo;
  private boolean initiated = false;

  /**
   * System.nanoTime() taken just before the mapping request is sent; the response handler
   * subtracts it to get elapsed time.
   */
  private long startTime;
  private String mFillId;
  /**
   * Round-trip time of the mapping request in milliseconds; stays 0 until a response arrives, and
   * sendPerformance sends nothing while it is 0.
   */
  private double mMappingRequestElapsedTime;

  private FillrAnalyticsProvider mAnalytics = null;

  @Override
  public void onInitView(Bundle savedInstanceState) {
    setContentView(R.layout.com_quatalor_form_approve_activity);
    mAnalytics = new FillrAnalyticsProvider(this);

    if (!getResources().getBoolean(R.bool.is_tablet)) {
      // portrait orientation only for smart phones
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    mIsActive = true;
    preferenceStore = new AppPreferenceStore(this);
    mNavBar = (RelativeLayout)findViewById(R.id.nav_bar);
    mSecondaryRootView = (RelativeLayout)findViewById(R.id.secondaryRootView);
    mProgressIndicator = (ProgressBar)findViewById(R.id.device_check_spinner);
    frontView = (LinearLayout)findViewById(R.id.frontView);
    backView = (LinearLayout)findViewById(R.id.backView);
    // A tap on the outer container finishes the activity directly, without setting the canceled
    // result or sending the cancel report that cancelAndCloseProcess sends.
    findViewById(R.id.topContainer).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

     profileStore = ProfileStore_.getInstance_(this);
     Schema_.getInstance_(this);

    extractSDKData(savedInstanceState);

    // Sets fragmentManager; initView below replaces fragments, which only happens once the manager
    // is set.
    initActivity();
    cancel_button = (Button)findViewById(R.id.f_cancel_button);
    cancel_button.setOnClickListener(onCancel);
    cancel_button.setTransformationMethod(null);

    next_button = (Button)findViewById(R.id.f_next_button);
    next_button.setOnClickListener(onNext);
    // The next button starts hidden and disabled; showNextButton turns it on, for example when a
    // sign-up fragment comes to the top of the back stack.
    next_button.setEnabled(false);
    next_button.setTransformationMethod(null);
    next_button.setVisibility(View.INVISIBLE);
    fill_button = (ImageButton)findViewById(R.id.f_fill_button);
    fill_button.setOnClickListener(onFillClicked);
    fill_button.setEnabled(false);

    FontUtility.getInstance().setCustomFont(this, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false,
        cancel_button,
        next_button);

    initView();
    clearClipBoardData();


  }

  @Override
  public boolean shouldShowSignUp() {
    return true;
  }

  @Override
  public void onMenuToggled() {

  }

  @Override
  protected void setActionbarColor(BaseFragment fragment) {

  }

  /**
   * Reads the first clipboard item as text; when it equals the "com.quatalor.load.yes" marker, the
   * clip is overwritten with the "com.quatalor.triggerautofill" label and empty text. An item with
   * no text becomes the string "null" through String.valueOf and so never matches.
   */
  private void clearClipBoardData(){
    String clipboardContent = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      android.content.ClipboardManager clipboard =
          (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

      if (clipboard != null && clipboard.hasPrimaryClip()) {
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
          clipboardContent = String.valueOf(clip.getItemAt(0).getText());
        }
      }
    } else {
      android.text.ClipboardManager clipboard =
          (android.text.ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null && clipboard.getText() != null) {
        clipboardContent = clipboard.getText().toString();
      }
    }
    if ("com.quatalor.load.yes".equals(clipboardContent)) {
      setClipboardData("com.quatalor.triggerautofill", "");
    }
  }

  /**
   * On Honeycomb and later, the label and data become a plain-text primary clip; on older versions
   * only the data text is written and the label is dropped.
   */
  @SuppressLint("NewApi") private void setClipboardData(String label, String data) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      android.content.ClipboardManager clipboard =
          (android.content.ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText(label, data);
      clipboard.setPrimaryClip(clip);
    } else {
      android.text.ClipboardManager clipboard =
          (android.text.ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setText(data);
    }
  }

  /**
   * Saved state is read first, but a non-null intent then overwrites every field, so the intent
   * wins whenever it is present. The profile store is soft-cleared only on a fresh start, that is,
   * when there is no saved state.
   */
  private void extractSDKData(Bundle savedInstanceState) {
    Intent intent = getIntent();
    if (savedInstanceState != null) {
      mFields = savedInstanceState.getString(EXTRA_KEY_FIELDS);
      mDevKey = savedInstanceState.getString(EXTRA_KEY_DEV_KEY);
      mSecretKey = savedInstanceState.getString(EXTRA_KEY_SECRET_KEY);
      mPackageName = savedInstanceState.getString(EXTRA_KEY_SDK_PACKAGE);
      mSDKVersion = savedInstanceState.getString(EXTRA_KEY_VERSION);
      mAdditionalInfo = savedInstanceState.getString(EXTRA_KEY_ADDITONAL_INFO);
    } else {
      profileStore.softClear();
    }

    if (intent != null) {
      mFields = intent.getStringExtra(EXTRA_KEY_FIELDS);
      mDevKey = intent.getStringExtra(EXTRA_KEY_DEV_KEY);
      mSecretKey = intent.getStringExtra(EXTRA_KEY_SECRET_KEY);
      mPackageName = intent.getStringExtra(EXTRA_KEY_SDK_PACKAGE);
      mSDKVersion = intent.getStringExtra(EXTRA_KEY_VERSION);
      mAdditionalInfo = intent.getStringExtra(EXTRA_KEY_ADDITONAL_INFO);
    }

    // Analytics are set up only when a developer key came from one of the two sources.
    if (mDevKey != null) {
      FillrGASDKAnalyticsHelper.init(mDevKey);
      mAnalytics.setBrowserData(mDevKey, mPackageName);
    }
  }

  /**
   * Hides the spinner and cancel button and marks the user as first-time before the sign-up
   * fragment is shown.
   */
  private void startSignUpFlow() {
    // hide the spinner
    mProgressIndicator.setVisibility(View.GONE);
    cancel_button.setVisibility(View.GONE);
    mbFirstTimeUser = true;
    // regular signUp and fill flow for first time user
    signUpAndFillFlow();
  }

  /**
   * The stored PIN path is taken only when both a PIN is set up and sign-up is completed;
   * otherwise a tracking event is sent and sign-up begins.
   */
  public void initView() {
    if (preferenceStore.hasPinSetup() && preferenceStore.isSignUpCompleted()) {
      showPinAndDoFill();
    } else {
      FillrGASDKAnalyticsHelper.sendTrackingInfo(this, "SDK SignUp Screen","SIGN_UP","LOGIN","SDK SignUp Screen");
      startSignUpFlow();
    }
  }

  public void setEmptyFieldsNotif(boolean setNotify) {
    preferenceStore.setEmptyFieldsNotify(setNotify);
  }

  public boolean showEmptyFieldsNotif() {
    return preferenceStore.isEmptyFieldsNotify();
  }

  /**
   * Creates the main-looper handler that flip needs. The front view is hidden first, but
   * replaceFragment makes it visible again because the target is the front view frame.
   */
  private void signUpAndFillFlow() {
    handler = new Handler(getMainLooper());
    frontView.setVisibility(View.GONE);
    replaceFragment(new FillrPinFragment(), FillrPinFragment.class.getSimpleName(),
        R.id.frontViewFrame);
  }

  /**
   * Loads the profile and reloads the temporary profile store, then places a new approve fragment
   * created with the process flag set and asks the approve fragment to start processing.
   */
  public void loadFillView() {
    if (profileStore != null) {
      profileStore.load();
      TempProfileStore.getInstance(this).reloadData();
      cancel_button.setVisibility(View.VISIBLE);
      frontView.setVisibility(View.GONE);
      replaceFragment(getApproveFragment(true),
          FillrFormApproveFragment.TAG,
          R.id.fragment_container);
      sendRequestProcessFields();
    }
  }

  /**
   * Same as loadFillView except that the temporary profile store is not reloaded and the front
   * view's visibility is not changed.
   */
  public void loadFillViewOntoStack() {
    if (profileStore != null) {
      profileStore.load();
      cancel_button.setVisibility(View.VISIBLE);
      replaceFragment(getApproveFragment(true),
          FillrFormApproveFragment.TAG,
          R.id.fragment_container);
      sendRequestProcessFields();
    }
  }

  /**
   * If a stored PIN loads, the fill view opens at once and the schema download service starts.
   * Otherwise a non-processing approve fragment goes into the container, and a PIN fragment is
   * shown above it in the front frame.
   */
  protected void showPinAndDoFill() {
    handler = new Handler(getMainLooper());
    if (profileStore != null && profileStore.loadStoredPin()) {
      loadFillView();
      Intent intent = new Intent(this, DownloadSchemaService.class);
      startService(intent);
    } else {
      replaceFragment(getApproveFragment(), FillrFormApproveFragment.TAG,
          R.id.fragment_container);
      pinFragment = new FillrPinFragment();
      replaceFragment(pinFragment,
          FillrPinFragment.class.getSimpleName(), R.id.frontViewFrame);
    }
    setGlobalListener();
  }

  /**
   * Watches layout changes on the activity root to detect the soft keyboard and reposition the 512
   * by 780 dp secondary panel.
   */
  protected void setGlobalListener() {
    final View activityRootView = findViewById(R.id.act_layout_container);
    if (activityRootView != null) {
      activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        // The panel moves only when the keyboard state changes: setting its params lays it out
        // again, which calls this listener again.
        private Boolean keyboardShown = null;

        @Override
        public void onGlobalLayout() {
          Rect r = new Rect();
          activityRootView.getWindowVisibleDisplayFrame(r);
          if (activityRootView.getRootView() != null) {
            // The keyboard counts as shown when more than a quarter of the root height is hidden;
            // with a 1920 px root and a visible frame 1000 px tall, the difference is 920, which
            // is greater than 480, so it counts as shown.
            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
            boolean shown = heightDiff > activityRootView.getRootView().getHeight() / 4;
            if (Boolean.valueOf(shown).equals(keyboardShown)) {
              return;
            }
            keyboardShown = shown;
            // While the keyboard is up the panel is centered in its parent; when it is down the
            // panel is anchored to the bottom and centered horizontally.
            if (shown) {
              RelativeLayout.LayoutParams params =
                  new RelativeLayout.LayoutParams((int)Utils.dp2px(getResources(), 512),
                      (int)Utils.dp2px(getResources(), 780));
              params.addRule(RelativeLayout.CENTER_IN_PARENT);
              if (mSecondaryRootView != null) {
                mSecondaryRootView.setLayoutParams(params);
              }
            } else {
              RelativeLayout.LayoutParams params =
                  new RelativeLayout.LayoutParams((int)Utils.dp2px(getResources(), 512),
                      (int)Utils.dp2px(getResources(), 780));

              params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
              params.addRule(RelativeLayout.CENTER_HORIZONTAL);
              params.setMargins(0, 0, 0, 0);

              if (mSecondaryRootView != null) {
                mSecondaryRootView.setLayoutParams(params);
              }
            }
          }
        }
      });
    }
  }

  public FillrFormApproveFragment getApproveFragment() {
    return getApproveFragment(false);
  }

  /**
   * Every call creates a new fragment and overwrites the approveFragment field. The flag is passed
   * as the "com.quatalor.startfillrprocess" argument.
   */
  public FillrFormApproveFragment getApproveFragment(boolean process) {
    approveFragment = new FillrFormApproveFragment();
    Bundle args = new Bundle();
    args.putBoolean("com.quatalor.startfillrprocess", process);
    approveFragment.setArguments(args);
    return approveFragment;
  }

  /**
   * Returns false for a null fragment as well as for a fragment that is not visible.
   */
  private boolean isFragmentVisible(Fragment fragment) {
    if (fragment != null && fragment.isVisible()) {
      return true;
    }
    return false;
  }

  /**
   * Runs the cancel action in three cases. If the array-selection or incomplete-fields fragment is
   * visible, the current field is stored and the approve screen is reset with the fill button
   * shown. Otherwise, if an approve fragment exists, it steps back. Otherwise the flow is
   * canceled.
   */
  public void selectAndShowFillView() {
    Fragment arraySelection = fragmentManager.findFragmentByTag("ArraySelection2FragmentTag");
    Fragment currentFragment = fragmentManager.findFragmentByTag("FillrIncompleteFieldsFragment");
    Fragment approveFragment = fragmentManager.findFragmentByTag(FillrFormApproveFragment.TAG);
    boolean treeVisible = checkFragmentVisibility(arraySelection, currentFragment);

    if (treeVisible) {
      if (currentFragment instanceof FillrIncompleteFieldsFragment) {
        ((FillrIncompleteFieldsFragment)currentFragment).storeCurrentField();
      }
      if (approveFragment instanceof FillrFormApproveFragment) {
        ((FillrFormApproveFragment)approveFragment).userSelectedArray();
        // show the processed element , after dialog is closed.
        ((FillrFormApproveFragment)approveFragment).showProcessedElements();
        ((FillrFormApproveFragment)approveFragment).setDefaultApproveScreen();
      }
      showFillButton();
    } else if (this.approveFragment != null) {
      this.approveFragment.movePrevious();
    } else {
      // if user click cancel during pin screen then close process immediately.
      cancelAndCloseProcess();
    }
  }

  /**
   * Returns true as soon as one given fragment is visible; it returns false for no arguments or
   * when none is visible.
   */
  private boolean checkFragmentVisibility(Fragment... fragments) {
    boolean visible = false;
    if (fragments != null) {
      for (Fragment mf : fragments) {
        visible = isFragmentVisible(mf);
        // if any is visible.
        if (visible) {
          return visible;
        }
      }
    }
    return visible;
  }

  /**
   * Finds the approve fragment by tag in the manager rather than using the field, then sets its
   * array result to false.
   */
  public void setSelectedArrayFillView() {
    Fragment approveFragment = fragmentManager.findFragmentByTag(FillrFormApproveFragment.TAG);
    // executed when user select checks dialog.
    if (approveFragment instanceof FillrFormApproveFragment) {
      ((FillrFormApproveFragment)approveFragment).setArrayResult(false);
    }
  }

  private OnClickListener onNext = new OnClickListener() {

    @Override
    public void onClick(View v) {
      // let the user interacting with fields fragment handle the next button click
      // so that the user can do validation and (data)computation etc.
      if (currentFragment instanceof FillrSDKNavigationListener) {
        ((FillrSDKNavigationListener)currentFragment).onNextPressed();
      }
    }
  };

  private OnClickListener onFillClicked = new OnClickListener() {

    @Override
    public void onClick(View v) {
      if (approveFragment != null) {
        FillrGASDKAnalyticsHelper.sendTrackingInfo(FillrBSDKProfileDataApproveActivity.this, "Approve Screen","Populate","Submit","Fill Button");
        approveFragment.showFillPrompt();
      }
    }
  };

  public void popBackStack() {
    getSupportFragmentManager().popBackStack();
  }

  public Button getCancelButton() {
    return cancel_button;
  }

  public Button getNextButton() {
    return next_button;
  }

  public ImageButton getFillButton() {
    return fill_button;
  }

  private OnClickListener onCancel = new OnClickListener() {

    @Override
    public void onClick(View v) {
      // This will automatically handle both show user profile and select array(checkbox).
      selectAndShowFillView();
    }
  };

  /**
   * Sends the stored fields JSON as the mapping request; the listener is called later from
   * onConsumerAPIData.
   */
  public void getMappedFieds(FieldsRequestedListener requestListener) {
    sendRequesToGetFields(getFields(), requestListener);
  }

  public void sendFillPerformance() {
    sendPerformance(true);
  }

  public void sendCancelPerformance() {
    sendPerformance(false);
  }

  /**
   * Sends the report only after a mapping response has set both a positive elapsed time and a fill
   * id; the filled flag separates a fill from a cancel.
   */
  private void sendPerformance(boolean filled) {
    if (mMappingRequestElapsedTime > 0 && mFillId != null) {
      Intent performanceService = new Intent(this, PerformanceStatsService.class);
      performanceService
          .putExtra("PerformanceStatsServiceElapsedTime", mMappingRequestElapsedTime);
      performanceService.putExtra("PerformanceStatsServiceFillID", mFillId);
      performanceService.putExtra("PerformanceStatsServiceFilled", filled);
      startService(performanceService);
    }
  }

  /**
   * Returns the current schema version, or null when no schema instance is returned.
   */
  private String getSchemaVersion() {
    Schema schema = Schema_.getInstance_(this);
    if (schema != null) {
      return schema.getVersion();
    } else {
      return null;
    }
  }

  private void sendRequesToGetFields(String fieldsRequest,
      FieldsRequestedListener fieldsRequestedListener) {
    // With a null listener or null request, nothing is sent and the listener is never called. If
    // building or sending throws, the failure dialog is shown, as for an API error.
    if (fieldsRequestedListener != null && fieldsRequest != null) {
      try {
        mFieldDownloadListner = fieldsRequestedListener;
        // The request is built from the fields JSON, the schema version and the SDK version and
        // keys taken from the intent.
        JSONObject mappingRequest = FillrMappings.buildRequest(this, fieldsRequest,
            getSchemaVersion(), mSDKVersion, mDevKey, mSecretKey);
        startTime = System.nanoTime();
        consumerAPIClient.getMappingFields("getting mapping data", REQUEST_MAPPINGS_CODE,
            mappingRequest);
      } catch (Exception ex) {
        ex.printStackTrace();
        showFailedRequestDialog();
      }
    }

  }

  private void showUnauthorisedError() {
    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        cancelAndCloseProcess();
      }
    };
    DialogUtil.showFillDialog(this, getString(R.string.unauth_dialog_title),
        getString(R.string.unauth_dialog_body),
        getString(R.string.unauth_dialog_pos), null, positiveListener, null, null);
  }

  private void showFailedRequestDialog() {

    DialogUtil.showGenericDialogNonCancellable(this, getString(R.string.failed_fill_dialog_title),
        getString(R.string.failed_fill_dialog_body),
        getString(R.string.failed_fill_dialog_pos), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            cancelAndCloseProcess();
          }
        });
  }

  /**
   * A 401 on the mapping request shows the unauthorised dialog; any other error, including errors
   * for other request codes, shows the generic failure dialog. Both dialogs end by calling
   * cancelAndCloseProcess.
   */
  @Override public void onConsumerAPIError(int requestCode, APIEndpoint endpoint,
      ConsumerClientException error) {
    super.onConsumerAPIError(requestCode, endpoint, error);
    if (REQUEST_MAPPINGS_CODE == requestCode && error != null && error.getResponseCode() == 401) {
      showUnauthorisedError();
    } else {
      showFailedRequestDialog();
    }

  }

  /**
   * For a mapping response, this records the elapsed time in milliseconds (250,000,000 ns gives
   * 250.0), the fill id, the namespaces and mapping info. It then looks up each namespace in the
   * profile store and passes the pairs and errors to the listener.
   */
  @Override public void onConsumerAPIData(int clientHashCode, APIEndpoint endpoint, ModelBase data) {
    super.onConsumerAPIData(clientHashCode, endpoint, data);
    if (REQUEST_MAPPINGS_CODE == clientHashCode && data instanceof FillrMappedFields) {
      FillrMappedFields mappingFields = (FillrMappedFields)data;
      // A LinkedHashMap keeps the namespaces in response order; a namespace with no stored data is
      // still added, with whatever getData returns.
      HashMap<String, String> fields = new LinkedHashMap<String, String>();
      mMappingRequestElapsedTime = (double)(System.nanoTime() - startTime) / 1000000.000;
      mFillId = mappingFields.getFillId();
      fieldNamespaces = mappingFields.getFieldNamespaces();
      mappingInfo = mappingFields.getMappingInfo();
      ArrayList<String> mappingErrors = mappingFields.getMappingErrors();
      for (String field : fieldNamespaces) {
        String value = profileStore.getData(field);
        fields.put(field, value);
      }
      if (mFieldDownloadListner != null) {
        mFieldDownloadListner.onFieldsReceived(fields, mappingErrors);
      }

    }
  }

  /**
   * Registers this activity for back-stack changes so onBackStackChanged can restore buttons when
   * fragments are popped.
   */
  protected void initActivity() {
    fragmentManager = getSupportFragmentManager();
    if (fragmentManager != null) {
      fragmentManager.addOnBackStackChangedListener(this);
    }
  }

  public void replaceFragment(FillrBSDKBaseFragment fragment, String tag, int container) {
    replaceFragment(fragment, tag, container, false);
  }

  /**
   * Replaces whatever is in the container and records the fragment as current. If the activity is
   * paused or an argument is null, it only logs an error. When backStack is true only custom
   * animations are set; the transaction is never added to the back stack.
   */
  public void replaceFragment(FillrBSDKBaseFragment fragment, String tag, int container,
      boolean backStack) {
    if (isActive() && fragment != null && tag != null && fragmentManager != null) {
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.replace(container, fragment, tag);
      currentFragment = fragment;
      // Fragments placed in the front view frame need that frame's parent visible, which is why
      // signUpAndFillFlow's earlier hide is undone here.
      if (container == R.id.frontViewFrame) {
        frontView.setVisibility(View.VISIBLE);
      }
      if (backStack) {
        fragmentTransaction.setCustomAnimations(R.anim.com_quatalor_in_from_left_frag,
            R.anim.com_quatalor_out_to_right_frag);
      }
      fragmentTransaction.commit();
    } else {
      Log.e(FillrBSDKProfileDataApproveActivity.class.getName(), "Could not load fragment");
    }
  }

  /**
   * Adds the fragment over the fragment container instead of replacing it, using the tag as the
   * back-stack name so onBackStackChanged can look the fragment up by that name. A null argument
   * throws IllegalArgumentException, and the active flag is not checked.
   */
  public void pushFragmentOntoStack(FillrBSDKBaseFragment fragment, boolean addToBackStack,
      String tag) {
    if (fragment != null && tag != null && fragmentManager != null) {
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.add(R.id.fragment_container, fragment, tag);
      if (addToBackStack)
        fragmentTransaction.addToBackStack(tag);
      currentFragment = fragment;
      fragmentTransaction.commit();
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Adds the fragment with slide-in and slide-out animations for both entering and popping.
   * Nothing happens while paused, or when the fragment is null.
   */
  public void animateFragments(FillrBSDKBaseFragment fragment, boolean addToBackStack,
      String tag) {
    if (mIsActive && fragmentManager != null) {
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      if (fragment != null) {
        fragmentTransaction
            .setCustomAnimations(R.anim.com_quatalor_in_from_right_frag,
                R.anim.com_quatalor_out_to_right,
                R.anim.com_quatalor_in_from_right_frag, R.anim.com_quatalor_out_to_right);
        fragmentTransaction.add(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
          fragmentTransaction.addToBackStack(tag);
        }
        currentFragment = fragment;
        fragmentTransaction.commit();
      }
    }
  }

  public List<String> getProcessedFields() {
    return fieldNamespaces;
  }

  public String getFields() {
    return mFields;
  }

  /**
   * Returns null when the requested fields are missing, not JSON or lack location.domain. Parse
   * errors are only printed.
   */
  public String getDomain() {
    String domain = null;
    String fieldsRequested = getFields();
    if (fieldsRequested == null) {
      return null;
    }
    try {
      JSONObject object = new JSONObject(fieldsRequested);
      if (object != null && object.getJSONObject("location") != null)
        domain = object.getJSONObject("location").getString("domain");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return domain;
  }

  public String getmDevKey() {
    return mDevKey;
  }

  public void showTourDialog(final DialogInterface.OnDismissListener listener) {
  }

  public JSONObject getMappingInfo() {
    return mappingInfo;
  }

  /**
   * When the approve fragment is visible, its processed elements are shown again, and at the base
   * of the stack (count 0) the fill button and default approve screen return. Otherwise the top
   * entry's name is used as a tag, and a sign-up fragment on top brings back the nav bar and next
   * button.
   */
  @Override
  public void onBackStackChanged() {
    FragmentManager fm = this.fragmentManager;
    Fragment activeFragment = fm.findFragmentByTag(FillrFormApproveFragment.TAG);
    int backStackCount = fm.getBackStackEntryCount();
    if (activeFragment != null &&activeFragment.isVisible()) {
      if (activeFragment instanceof FillrFormApproveFragment) {
        ((FillrFormApproveFragment)activeFragment).showProcessedElements();
        if (fm.getBackStackEntryCount() == 0) {
          showFillButton();
          ((FillrFormApproveFragment)activeFragment).setDefaultApproveScreen();
          // no backstack then this will be on base view
        }
      }
    } else if (backStackCount > 0) {
      FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(backStackCount - 1);
      if (backStackEntry != null) {
        String name = backStackEntry.getName();
        Fragment topFragment = fm.findFragmentByTag(name);
        if (topFragment != null && topFragment instanceof FillrBSDKBaseFragment) {

          if (topFragment instanceof FillrSignUpFragment) {
            showNavBar();
            showNextButton();
          }
        }
      }
    }
  }

  public void showNavBar() {
    mNavBar.setVisibility(View.VISIBLE);
  }

  public void hideFillButton() {
    fill_button.setVisibility(View.INVISIBLE);
  }

  /**
   * The fill and next buttons are shown one at a time: each of these two methods hides the other
   * button.
   */
  public void showFillButton() {
    fill_button.setVisibility(View.VISIBLE);
    next_button.setVisibility(View.GONE);
  }

  public void showNextButton() {
    fill_button.setVisibility(View.GONE);
    next_button.setVisibility(View.VISIBLE);
    next_button.setEnabled(true);
  }

  /**
   * Returns a JSON object of package, developer key and version when all three are known;
   * otherwise it returns the bare package name, which may be null.
   */
  private String getAdditionalInfo() {
    String additionalInfo = null;
    try {
      if (mPackageName != null && mDevKey != null && mSDKVersion != null) {
        JSONObject object = new JSONObject();
        object.put("app_package", mPackageName);
        object.put("developer_key", mDevKey);
        object.put("version", mSDKVersion);
        additionalInfo = object.toString();
      } else {
        additionalInfo = mPackageName;
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return additionalInfo;
  }

  @Override protected void onPause() {
    super.onPause();

    mIsActive = false;
  }


  @Override protected void onResume() {
    super.onResume();
    mIsActive = true;
    this.overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
  }

  /**
   * Shows the back view and schedules the front view's exit animation after 300 ms; removing
   * pending callbacks first means repeated calls run the animation only once. The handler is set
   * only by signUpAndFillFlow or showPinAndDoFill, so one of them must run first.
   */
  public void flip() {
    backView.setVisibility(View.VISIBLE);
    handler.removeCallbacks(rotate);
    handler.postDelayed(rotate, 300);
  }

  private Runnable rotate = new Runnable() {
    @Override public void run() {

      Animation rotateAnimation =
          AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
      frontView.startAnimation(rotateAnimation);

      rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {

        }

        // When the animation ends, the front view is removed and the window switches to resize
        // mode, so the keyboard then resizes the remaining layout.
        @Override public void onAnimationEnd(Animation animation) {
          if (!initiated) {
            initiated = true;
          }
          frontView.setVisibility(View.GONE);
          Window window = getWindow();
          if (window != null) {
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
          }
        }

        @Override public void onAnimationRepeat(Animation animation) {

        }
      });
    }
  };

  /**
   * Fetches the fragment manager if it is not yet set, then starts processing on the approve
   * fragment found by tag; if no approve fragment is found, nothing happens.
   */
  public void sendRequestProcessFields() {
    if (fragmentManager == null)
      fragmentManager = getSupportFragmentManager();

    Fragment approveFragment = fragmentManager.findFragmentByTag(FillrFormApproveFragment.TAG);
    if (approveFragment instanceof FillrFormApproveFragment) {
      ((FillrFormApproveFragment)approveFragment).startProcess();
    }
  }

  /**
   * Tells the PIN fragment, when it is present, to show the fill view, and shows the cancel button
   * again.
   */
  public void showFillrFormApproveFragment() {
    if (fragmentManager == null) {
      fragmentManager = getSupportFragmentManager();
    }
    Fragment pinFragment = fragmentManager.findFragmentByTag(FillrPinFragment.class.getSimpleName());
    if (pinFragment instanceof FillrPinFragment) {
      ((FillrPinFragment)pinFragment).showFillView();
    }
    if (cancel_button != null) {
      cancel_button.setVisibility(View.VISIBLE);
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys are the ones extractSDKData reads back when the activity is recreated.
    outState.putString(EXTRA_KEY_FIELDS, mFields);
    outState.putString(EXTRA_KEY_DEV_KEY, mDevKey);
    outState.putString(EXTRA_KEY_SDK_PACKAGE, mPackageName);
    outState.putString(EXTRA_KEY_VERSION, mSDKVersion);
    outState.putString(EXTRA_KEY_ADDITONAL_INFO, mAdditionalInfo);
  }

  /**
   * Sets the canceled result before finishing and sends the cancel timing report, which is sent
   * only if a mapping response arrived earlier.
   */
  public void cancelAndCloseProcess(){
    setResult(Activity.RESULT_CANCELED);
    sendCancelPerformance();
    finish();
  }

  public String getSDKPackageReferrerName(){
    return mPackageName;
  }

  public boolean isActive() {
    return mIsActive;
  }

  public boolean isFirstTimeUser() {
    return mbFirstTimeUser;
  }

  public void setFirstTimeUser(boolean isFirstTimeUser) {
    this.mbFirstTimeUser = isFirstTimeUser;
  }

}
