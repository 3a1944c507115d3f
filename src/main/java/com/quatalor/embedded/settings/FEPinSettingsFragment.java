/*
 * Lists PIN settings in a RecyclerView and turns each tap into a navigation step. setupUI picks
 * the items from mPreferenceStore: with a non-default PIN set up it shows change, forgot and an
 * every-fill toggle, otherwise only a create item. A tap is resolved from the view's tag to an
 * adapter position, then by the item's numeric id; most ids start FESDKMainActivity for a result
 * with extras naming the flow, while forgot pushes FEForgotPinFragment. The list is rebuilt when
 * one of those activities returns or the back stack changes, so it follows the new PIN state.
 */
package com.quatalor.embedded.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.settings.adapter.PinSettingsAdapter;

import java.util.ArrayList;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;

public class FEPinSettingsFragment extends BaseFragment {

    public static final String     TAG                   = "FEPinSettingsFragment";
    /**
     * Chained request codes 0, 1 and 2 stay distinct; onActivityResult refreshes the list only for
     * these three.
     */
    public static final int        REQUEST_CODE_CREATE_NEW_PIN = 0;
    public static final int        REQUEST_CODE_CHAGE_PIN      = REQUEST_CODE_CREATE_NEW_PIN + 1;
    public static final int        REQUEST_CODE_TOGGLE_PIN     = REQUEST_CODE_CHAGE_PIN + 1;
    private             RecyclerView                            settingsList;
    private             RecyclerView.LayoutManager                          mLayoutManager;
    private             PinSettingsAdapter adapter;
    ProfileStore         profileStore;
    private             AuthenticationStore_                    store;

    public static FEPinSettingsFragment newInstance() {
        FEPinSettingsFragment fragment = new FEPinSettingsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_pin_settings_fragment, container, false);

        settingsList = (RecyclerView) view.findViewById(R.id.id_menu_list);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLayoutManager = new LinearLayoutManager(getActivity());
        settingsList.setLayoutManager(mLayoutManager);
        // Both stores must be set before setupUI, because getViewPinExists reads store for the
        // toggle's checked state.
        profileStore = ProfileStore_.getInstance_(getContext());
        store = AuthenticationStore_.getInstance_(getContext());
        setupUI();
    }

    private void setupUI() {
        ArrayList<PinSettingsAdapter.SettingsListItem> displayItems = null;

        // When isDefaultPin() is true the create-only list is shown even though a PIN is set up.
        if (!mPreferenceStore.isDefaultPin() && mPreferenceStore.hasPinSetup()) {
            displayItems = mPreferenceStore.hasPinSetup() ? getViewPinExists() : null;
        } else {
            displayItems = getViewCreatePin();
        }
        // A new adapter is built on every call, so each refresh replaces the whole list rather
        // than updating it.
        adapter = new PinSettingsAdapter(getContext(), displayItems, onItemclicked);
        settingsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        setFillrActionBarTitleTitle("Autofill Settings");
    }


    /**
     * The adapter passes back the clicked view, whose tag must hold its Integer position for the
     * cast and the getItem lookup to work.
     */
    PinSettingsAdapter.SettingsListItemClicked onItemclicked = new PinSettingsAdapter.SettingsListItemClicked() {
        @Override
        public void onMenuItemClicked(View view) {
            int position = (Integer) view.getTag();

            PinSettingsAdapter.SettingsListItem item = adapter.getItem(position);
            processClick(item.getId(), item);
        }
    };

    /**
     * Ids match those given in getViewPinExists (1 to 3) and getViewCreatePin (4); any other id
     * falls to the default case and does nothing.
     */
    private void processClick(int id, PinSettingsAdapter.SettingsListItem item) {

        switch (id) {

            case 1:

                Intent intentChange = new Intent(getActivity(), FESDKMainActivity.class);
                intentChange.putExtra(FESDKMainActivity.EXTRA_CHANGE_PASSWORD, true);
                startActivityForResult(intentChange, REQUEST_CODE_CHAGE_PIN);

                break;
            case 2:

                //Show the forgot pin fragment.
                getMainActivity().pushFragmentOntoStack(FEForgotPinFragment.newInstance(), true, FEForgotPinFragment.TAG);

                break;
            case 3:

                // Requests the opposite of the current checked state, for example a checked item
                // sends 0 to turn the per-fill PIN prompt off.
                boolean newValue = !item.isChecked();
                startPinToggleActivity(newValue);

                break;
            case 4:
                //Start create pin flow
                Intent intent = new Intent(getActivity(), FESDKMainActivity.class);
                intent.putExtra(FESDKMainActivity.EXTRA_CREATE_PASSWORD, true);
                intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW, FEPinSettingsFragment.TAG);

                //Set the toggle pin since the user is setting up a password now.
                intent.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE_TOGGLE_PIN, 1);

                // REQUEST_CODE_CREATE_NEW_PIN makes onActivityResult rebuild the list, so after a
                // PIN is created the change, forgot and toggle items replace Create PIN.
                startActivityForResult(intent, REQUEST_CODE_CREATE_NEW_PIN);
                break;
            default:
                break;
        }
    }

    private ArrayList<PinSettingsAdapter.SettingsListItem> getViewPinExists() {
        ArrayList<PinSettingsAdapter.SettingsListItem> settingsListItems = new ArrayList<>();

        settingsListItems.add(new PinSettingsAdapter.SettingsListItem(1, "Change Autofill PIN", "", false));
        settingsListItems.add(new PinSettingsAdapter.SettingsListItem(2, "Forgot Autofill PIN", "", false));
        // The toggle shows checked only when store exists and getEncrptedPin() returns null; a
        // null store leaves it unchecked.
        settingsListItems.add(new PinSettingsAdapter.SettingsListItem(3, "Request PIN every time I fill a form", "", (store != null && store.getEncrptedPin() == null)));
        return settingsListItems;
    }

    private ArrayList<PinSettingsAdapter.SettingsListItem> getViewCreatePin() {
        ArrayList<PinSettingsAdapter.SettingsListItem> settingsListItems = new ArrayList<>();
        settingsListItems.add(new PinSettingsAdapter.SettingsListItem(4, "Create PIN", "", false));
        return settingsListItems;
    }

    @Override
    public void onBackStackChanged() {
        // Covers popping back from FEForgotPinFragment, so the list matches whatever PIN state
        // that screen left.
        setupUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so a cancelled flow still rebuilds the list.
        if (requestCode == REQUEST_CODE_CREATE_NEW_PIN || REQUEST_CODE_CHAGE_PIN == requestCode || requestCode == REQUEST_CODE_TOGGLE_PIN) {
            setupUI();
        }
    }


    /**
     * Opens FESDKMainActivity in load-profile mode with the toggle passed as 1 for enable or 0 for
     * disable, plus the originating view and request code so the activity knows who asked.
     */
    private void startPinToggleActivity(boolean enable) {

        Intent intent = new Intent(getActivity(), FESDKMainActivity.class);

        intent.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE, true);
        intent.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE_TOGGLE_PIN, enable ? 1 : 0);
        intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW, FEPinSettingsFragment.TAG);
        intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_CODE, REQUEST_CODE_TOGGLE_PIN);

        startActivityForResult(intent, REQUEST_CODE_TOGGLE_PIN);
    }
}
