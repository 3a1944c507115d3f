package com.quatalor.browsersdk.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.FillrPinScreenAnalytics;
import com.quatalor.sync.helper.PinEntryDialogHelper;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Schema_;

import org.cryptonode.jncryptor.CryptorException;

/**
 * Four-digit PIN screen. Without arguments it opens the profile for a fill, or creates the first
 * PIN when none is set up. The FE_SDK_* arguments ask to create the PIN, change it, or enter it to
 * load the profile, and may turn "request PIN every time" on (1) or off (0).
 */
public class FillrPinFragment extends FillrBSDKBaseFragment implements
        PinEntryDialogHelper.PinEntryDialogListener {

    protected View containerView = null;
    protected View progBar = null;
    protected RelativeLayout rLPinCheckbox = null;
    protected boolean loadProfile = false;
    protected boolean createNewPIN = false;
    protected boolean isPasscodeValid = false;
    protected boolean startedPinView = false;
    protected boolean isFieldsProcessed = false;
    protected boolean isSchemaLoaded = false;
    protected char[] mPasscode = new char[4];
    protected int incorrectAttempts = 0;
    protected AuthenticationStore_ authStore = null;
    protected ProfileStore profileStore = null;

    private boolean changePIN = false;
    private int togglePassword = -1;
    private String subTitle = null;
    /**
     * True while the keypad takes a new PIN instead of the current one.
     */
    private boolean creatingPIN = false;
    /**
     * The new PIN's first entry, until it is confirmed.
     */
    private String firstEntry = null;
    private TextView titleView = null;
    private TextView messageView = null;
    private CheckBox pinCheckbox = null;
    private FillrPinScreenAnalytics mAnalytics = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            changePIN = args.getBoolean("FE_SDK_PIN_CHANGE");
            createNewPIN = args.getBoolean("FE_SDK_PIN_CREATE");
            loadProfile = args.getBoolean("FE_SDK_PIN_ENTRY");
            togglePassword = args.getInt("FE_SDK_TOGGLE_PASSWORD", -1);
            subTitle = args.getString("FE_SDK_SUB_TITLE_TEXT");
        }
        authStore = AuthenticationStore_.getInstance_(getActivity());
        profileStore = ProfileStore_.getInstance_(getActivity());
        mAnalytics = new FillrPinScreenAnalytics(getActivity(), authStore);
        // With no PIN set up yet, the first one is created here.
        creatingPIN = createNewPIN || !mPreferences.hasPinSetup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = inflater.inflate(R.layout.fillflow_pin_fragment, container, false);
        return containerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.fillflow_pin_title);
        messageView = (TextView) view.findViewById(R.id.fillflow_pin_message);
        TextView subTitleView = (TextView) view.findViewById(R.id.fillflow_pin_subtitle);
        subTitleView.setText(subTitle);
        subTitleView.setVisibility(subTitle != null ? View.VISIBLE : View.GONE);
        rLPinCheckbox = (RelativeLayout) view.findViewById(R.id.fillflow_pin_checkbox_row);
        pinCheckbox = (CheckBox) view.findViewById(R.id.fillflow_pin_checkbox);
        // Checked means no PIN is kept, as on the PIN settings screen.
        pinCheckbox.setChecked(authStore.getEncrptedPin() == null);
        // Looked up in this view: the activity has a different view with the same id.
        progBar = containerView.findViewById(getProgressbarIndicator());

        titleView.setText(creatingPIN ? getCreateTitle() : R.string.fillflow_pin_enter);
        resetKeypad();
        sendAnalytics(creatingPIN ? FillrPinScreenAnalytics.pinScreenInitSDK
                : FillrPinScreenAnalytics.pinScreenInit);
    }

    @Override
    public void onPinEntered(String pin, DialogInterface dialog) {
        mPasscode = pin.toCharArray();
        if (!creatingPIN) {
            validateEnteredPin();
        } else if (firstEntry == null) {
            firstEntry = pin;
            sendAnalytics(FillrPinScreenAnalytics.create1stPin);
            titleView.setText(R.string.fillflow_pin_confirm);
            messageView.setVisibility(View.GONE);
            resetKeypad();
        } else if (firstEntry.equals(pin)) {
            sendAnalytics(FillrPinScreenAnalytics.createConfirmPin);
            storeNewPin(pin);
            // A changed PIN ends like a created one.
            createNewPIN = createNewPIN || changePIN;
            isPasscodeValid = true;
            launch();
        } else {
            // The confirmation did not match, so the new PIN is asked for again.
            firstEntry = null;
            wrongPasscodeTryAgain(false);
        }
    }

    /**
     * Check entered passcode against instance of the encrypted profile.
     */
    public void validateEnteredPin() {
        if (authStore != null && authStore.getPinOffSet() != 0) {
            String passcode = profileStore.getPinWithOffset(new String(mPasscode));
            mPasscode = passcode.toCharArray();
        }

        profileStore.passcode = new String(mPasscode);
        profileStore.load();
        TempProfileStore.getInstance(getActivity()).reloadData();

        if (profileStore.isValidPasscode) {
            processValidPin();
        } else {
            incorrectAttempts++;
            wrongPasscodeTryAgain(true);
        }
    }

    /**
     * The current PIN opened the profile: a change goes on to the new PIN, anything else applies
     * the "request PIN every time" choice and moves on.
     */
    protected void processValidPin() {
        sendAnalytics(FillrPinScreenAnalytics.pinScreenAuth);
        if (changePIN) {
            creatingPIN = true;
            titleView.setText(getCreateTitle());
            messageView.setVisibility(View.GONE);
            resetKeypad();
            return;
        }
        rememberPin(new String(mPasscode));
        isPasscodeValid = true;
        launch();
    }

    /**
     * Clears the digits and says why: a wrong PIN (true) or a confirmation that did not match.
     */
    protected void wrongPasscodeTryAgain(boolean wrongPin) {
        messageView.setText(wrongPin ? R.string.fillflow_pin_wrong : R.string.fillflow_pin_mismatch);
        messageView.setVisibility(View.VISIBLE);
        if (!wrongPin) {
            titleView.setText(getCreateTitle());
        }
        resetKeypad();
    }

    /**
     * Flips to the approve screen once the PIN is valid; before that it only records that the
     * fields are processed.
     */
    public void showFillView() {
        if (isPasscodeValid) {
            startedPinView = true;
            getSDKProfileActivity().flip();
        } else {
            isFieldsProcessed = true;
        }
    }

    protected void showLoading() {
        progBar.setVisibility(View.VISIBLE);
    }

    /**
     * With the schema loaded for a fill, the fields are processed before the fill view shows.
     * Without an approve screen (first run) the fill starts here.
     */
    protected void launchFragment(FillrBSDKProfileDataApproveActivity sdkProfileActivity) {
        if (isSchemaLoaded) {
            if (isFieldsProcessed) {
                showFillView();
            } else {
                sdkProfileActivity.sendRequestProcessFields();
            }
        } else {
            sdkProfileActivity.loadFillView();
        }
    }

    public int getProgressbarIndicator() {
        return R.id.device_check_spinner;
    }

    private void launch() {
        // The schema matters only to a fill, whose approve screen lies under this one.
        isSchemaLoaded = Schema_.getInstance_(getActivity()).getRootElementCount() > 0
                && getFragmentManager().findFragmentByTag(FillrFormApproveFragment.TAG) != null;
        launchFragment(getSDKProfileActivity());
    }

    /**
     * Encrypts the profile under the new PIN and records it. A change has the profile open under
     * the current PIN already; otherwise it is opened here, with the stored PIN (the SDK's default
     * one) when there is one so its data moves over, or else empty.
     */
    private void storeNewPin(String pin) {
        if (!changePIN) {
            if (!profileStore.loadStoredPin()) {
                profileStore.passcode = pin;
            }
            profileStore.load();
        }
        profileStore.passcode = pin;
        profileStore.store();
        TempProfileStore.getInstance(getActivity()).reloadData();
        authStore.setStorePinOffSet(0);
        mPreferences.storePasscodePrefs(true);
        mPreferences.setSDKCreatedDefaultPIN(false);
        rememberPin(pin);
    }

    /**
     * Stores the PIN so fills need no PIN screen, or forgets it to ask every time, as the toggle
     * argument or else the checkbox says.
     */
    private void rememberPin(String pin) {
        boolean askEveryTime = togglePassword == -1 ? pinCheckbox.isChecked() : togglePassword == 1;
        try {
            authStore.storePin(askEveryTime ? null : pin);
        } catch (CryptorException e) {
            e.printStackTrace();
        }
    }

    private int getCreateTitle() {
        return changePIN ? R.string.fillflow_pin_new : R.string.fillflow_pin_create;
    }

    private void resetKeypad() {
        new PinEntryDialogHelper(containerView, this, null).updatePasscodeView();
    }

    private void sendAnalytics(int event) {
        getSDKProfileActivity().sendAnalyticsEvent(event, mAnalytics);
    }
}
