package com.quatalor.embedded.browsersdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.FEAnimations;

/**
 * An example to extend SDK fragments if checkbox does not exist.
 */
public class FESDKPinFragment extends FillrPinFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so the base class has already bound rLPinCheckbox before it is hidden.
        rLPinCheckbox.setVisibility(View.GONE);
    }

    /**
     * Flags are checked in priority order. Loading a profile wins over creating a PIN, which wins
     * over a valid passcode. If none is set, the fields are only marked as processed.
     */
    @Override
    public void showFillView() {

        FillrBSDKProfileDataApproveActivity sdkProfileActivity = getSDKProfileActivity();

        if (loadProfile) {

            //After processing the profile and prompting for password ... you want to start the next activity.
            //Pass the password along in the intent params. You can start your next activity here.

            Bundle params = new Bundle();
            params.putString("pin", new String(mPasscode));
            sdkProfileActivity.setResult(Activity.RESULT_OK);
            sdkProfileActivity.finish();


        } else if (createNewPIN) {

            sdkProfileActivity.setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if (isPasscodeValid) {
            startedPinView = true;

            //In an activity where you have an empty fragment container, you are able to flip the view.
            sdkProfileActivity.flip();

        } else {
            //Sending flag to the activity that fields are processed
            isFieldsProcessed = true;
        }
    }

    @Override
    protected void showLoading() {
        super.showLoading();
        // The custom animations and the hiding of the pin view apply only when the progress bar is
        // a LinearLayout. Otherwise only the base loading view is shown.
        if (progBar instanceof LinearLayout) {
            FEAnimations feAnimations = new FEAnimations(progBar);
            feAnimations.initProgressbars();

            //Check to see if pin viewController exists, if it does, hide it.
            View pinViewController = containerView.findViewById(R.id.pinViewController);
            if (pinViewController != null) {
                pinViewController.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check entered passcode against instance of the encrypted profile.
     */
    @Override
    public void validateEnteredPin() {

        // With a nonzero offset, the profile store converts the entered PIN before it is used. An
        // offset of 0, or no auth store, leaves it as entered.
        if (authStore != null && authStore.getPinOffSet() != 0) {
            String passcode = profileStore.getPinWithOffset(new String(mPasscode));
            mPasscode = passcode.toCharArray();
        }

        // load() runs with the passcode set here, and isValidPasscode is read only after it.
        profileStore.passcode = new String(mPasscode);
        profileStore.load();

        // Reloaded after load() so the temp store picks up the profile just opened.
        TempProfileStore.getInstance(getActivity()).reloadData();

        if (profileStore.isValidPasscode) {
            processValidPin();

        } else {
            // The failed attempt is counted before the retry prompt is shown.
            incorrectAttempts++;
            wrongPasscodeTryAgain(true);
        }
    }

    public int getProgressbarIndicator() {
        return R.id.device_check_spinner;
    }

    @Override
    protected void launchFragment(final FillrBSDKProfileDataApproveActivity sdkProfileActivity) {
        // Once the schema is loaded, the fields must be processed before the fill view appears.
        // Loading a profile or creating a PIN does not wait for the schema. Anything else shows
        // the loading view.
        if (isSchemaLoaded) {
            if (isFieldsProcessed) {
                showFillView();
            } else {
                sdkProfileActivity.sendRequestProcessFields();
            }
        } else if (loadProfile || createNewPIN) {
            showFillView();
        } else {
            showLoading();
        }
    }
}
