/*
 * Shows a screen whose single button wipes the stored autofill profile once the user confirms in a
 * dialog. Confirming clears the profile store, resets the passcode, sign-up and SDK default PIN
 * flags in mPreferenceStore, drops the application's encryptor and the TempProfileStore instance,
 * and erases the stored PIN and its offset. A second dialog then reports success and, when the
 * host is FEMainActivity, clears its back stack and shows the settings screen again.
 */
package com.quatalor.embedded.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quatalor.FillrApplication;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.embedded.profile.FEMainActivity;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import org.cryptonode.jncryptor.CryptorException;
import net.nordedex.helper.DialogUtil;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

public class FEForgotPinFragment extends BaseFragment {

    /**
     * Used as the back stack tag when FEPinSettingsFragment pushes this fragment.
     */
    public static final String TAG = "FEForgotPinFragment";
    Button btnProfileClear;

    public static FEForgotPinFragment newInstance() {
        FEForgotPinFragment fragment = new FEForgotPinFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_forgotpin_fragment, container, false);
        btnProfileClear = (Button) view.findViewById(R.id.btnClearProfile);
        btnProfileClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showGenericDialog(getActivity(), "Clear Profile", "Permanently clear your Autofill Profile?", "Clear Profile", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A CryptorException from any step below skips the remaining resets and
                        // the success dialog, and is only printed.
                        try {
                            ProfileStore profileStore = ProfileStore_.getInstance_(getContext());
                            AuthenticationStore store = AuthenticationStore_.getInstance_(getContext());

                            profileStore.clear();
                            mPreferenceStore.storePasscodePrefs(false);
                            mPreferenceStore.markSignUpCompleted(false);
                            mPreferenceStore.setSDKCreatedDefaultPIN(false);
                            FillrApplication.getPopApplication(getActivity()).clearEncryptor();
                            TempProfileStore.clearInstance();
                            store.storePin(null);
                            // Zero is the value FESDKPinFragment checks for to skip applying a PIN
                            // offset, so resetting it keeps a later PIN from being shifted.
                            store.setStorePinOffSet(0);

                            showCompletedDialog();
                        } catch (CryptorException e) {
                            e.printStackTrace();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    // Cancel only lets the dialog close; nothing is cleared.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Nothing
                    }
                });
            }
        });

        return view;
    }

    private void showCompletedDialog() {
        DialogUtil.showGenericDialog(getActivity(), "", "Your profile has been cleared", "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();
                // Under any other host activity the dialog is just dismissed and navigation is
                // left as it is.
                if (activity instanceof FEMainActivity) {
                    ((FEMainActivity) activity).clearBackstack();
                    ((FEMainActivity) activity).showSettingsFragment(true);
                }

                dialog.dismiss();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFillrActionBarTitleTitle("Autofill Settings");
    }

    /**
     * Nothing needs refreshing here on back stack changes, unlike the PIN settings list, which
     * rebuilds itself.
     */
    @Override
    public void onBackStackChanged() {

    }
}
