/*
 * Builds the root settings list of seven rows and routes each click by the row's id: 10 opens the
 * profile, 11 pushes PIN settings, 12 pushes sync, and 13 to 16 push an info page. Opening the
 * profile goes straight to HomeFragment when a stored PIN loads. Otherwise it starts
 * FESDKMainActivity and shows the profile only when that activity returns RESULT_OK under
 * REQUEST_CODE_PROFILE.
 */
package com.quatalor.embedded.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.settings.adapter.PinSettingsAdapter;
import com.quatalor.home.HomeFragment;
import com.quatalor.infopages.BaseInfoFragment_;
import com.quatalor.sync.FESyncFragment;

import java.util.ArrayList;

import net.nordedex.ProfileStore_;

/**
 * The root screen: the profile, the autofill PIN, sync and the info pages.
 */
public class FESettingsFragment extends BaseFragment {

    public static final String TAG = "FESettingsFragment";
    /**
     * Request code of the profile unlock, also sent to FESDKMainActivity as the originating code.
     */
    public static final int REQUEST_CODE_PROFILE = 20;
    /**
     * Key in the default SharedPreferences, written by setPinModalShown.
     */
    private static final String F_PIN_MODAL_SHOWN = "F_PIN_MODAL_SHOWN";
    /**
     * Page names for the rows with ids 13 to 16, in that order.
     */
    private static final String[] INFO_PAGES = {"about.json", "privacy.json", "terms.json", "security.json"};
    /**
     * Kept in a field so the click listener can map a clicked row back to its SettingsListItem.
     */
    private PinSettingsAdapter adapter;

    public static FESettingsFragment newInstance() {
        return new FESettingsFragment();
    }

    /**
     * Records whether the skip/create PIN modal has been shown.
     */
    public static void setPinModalShown(Context context, boolean shown) {
        // commit writes synchronously, so the flag is saved by the time this method returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(F_PIN_MODAL_SHOWN, shown).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_pin_settings_fragment, container, false);
        RecyclerView settingsList = (RecyclerView) view.findViewById(R.id.id_menu_list);
        settingsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Id 3 would show the adapter's PIN switch, so these rows start at 10.
        ArrayList<PinSettingsAdapter.SettingsListItem> items = new ArrayList<>();
        items.add(new PinSettingsAdapter.SettingsListItem(10, "Profile", "View and edit your autofill details", false));
        items.add(new PinSettingsAdapter.SettingsListItem(11, "Autofill PIN", "Create, change or reset your PIN", false));
        items.add(new PinSettingsAdapter.SettingsListItem(12, "Sync", "Export or import your profile", false));
        items.add(new PinSettingsAdapter.SettingsListItem(13, "About", "", false));
        items.add(new PinSettingsAdapter.SettingsListItem(14, "Privacy", "", false));
        items.add(new PinSettingsAdapter.SettingsListItem(15, "Terms of use", "", false));
        items.add(new PinSettingsAdapter.SettingsListItem(16, "Security", "", false));
        // onItemClicked is a field initializer, so it is already set when the fragment is
        // constructed and is non-null here.
        adapter = new PinSettingsAdapter(getContext(), items, onItemClicked);
        settingsList.setAdapter(adapter);
        setFillrActionBarTitleTitle("Settings");
        return view;
    }

    PinSettingsAdapter.SettingsListItemClicked onItemClicked = new PinSettingsAdapter.SettingsListItemClicked() {
        @Override
        public void onMenuItemClicked(View view) {
            // The clicked view's tag is read as the row's position and mapped back to its item, so
            // the switch below goes by item id, not by where the row sits in the list.
            int id = adapter.getItem((Integer) view.getTag()).getId();
            switch (id) {
                case 10:
                    openProfile();
                    break;
                case 11:
                    getMainActivity().pushFragmentOntoStack(FEPinSettingsFragment.newInstance(), FEPinSettingsFragment.TAG);
                    break;
                case 12:
                    getMainActivity().pushFragmentOntoStack(FESyncFragment.newInstance(), FESyncFragment.TAG);
                    break;
                default:
                    // Only ids 13 to 16 reach this branch from the rows built above, mapping to
                    // indices 0 to 3; for example, id 15 gives index 2, "terms.json".
                    String page = INFO_PAGES[id - 13];
                    // The page name is both the single entry of the "pages" argument and the back
                    // stack tag of the pushed screen.
                    getMainActivity().pushFragmentOntoStack(BaseInfoFragment_.builder().arg("pages", new String[]{page}).build(), page);
                    break;
            }
        }
    };

    /**
     * A stored PIN opens the profile at once. Otherwise FESDKMainActivity unlocks it, or, with no
     * PIN yet, offers to skip or create one.
     */
    private void openProfile() {
        if (ProfileStore_.getInstance_(getContext()).loadStoredPin()) {
            showProfile();
        } else {
            Intent intent = new Intent(getActivity(), FESDKMainActivity.class);
            // hasPinSetup picks the mode: with a PIN already set up but not stored, the activity
            // unlocks the profile; with none, it offers to create one.
            intent.putExtra(mPreferenceStore.hasPinSetup() ? FESDKMainActivity.EXTRA_LOAD_PROFILE : FESDKMainActivity.EXTRA_CREATE_PASSWORD, true);
            intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW, TAG);
            intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_CODE, REQUEST_CODE_PROFILE);
            // The result comes back through onActivityResult below under the same request code.
            startActivityForResult(intent, REQUEST_CODE_PROFILE);
        }
    }

    /**
     * The passcode is set by now, either from the stored PIN or by FESDKMainActivity.
     */
    private void showProfile() {
        // The profile is loaded under the current passcode before HomeFragment is pushed, and the
        // subtitle is set after, so it shows the loaded first and last name.
        ProfileStore_.getInstance_(getContext()).load();
        getMainActivity().pushFragmentOntoStack(HomeFragment.newInstance(), HomeFragment.TAG);
        getMainActivity().setMenuSubTitle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed unlock leaves the settings screen in place.
        if (requestCode == REQUEST_CODE_PROFILE && resultCode == Activity.RESULT_OK) {
            showProfile();
        }
    }

    @Override
    public void onBackStackChanged() {
        // FEMainActivity calls this on the top BaseFragment after each back stack change, so the
        // title is restored whenever settings becomes the top screen again.
        setFillrActionBarTitleTitle("Settings");
    }
}
