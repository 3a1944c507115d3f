/*
 * Looks up an address from the typed text, or switches to manual entry, for the element passed
 * through newInstance. onCreateView chooses the store from the target fragment and builds an
 * AddressUtility. Both buttons then use it. The Lookup button starts a place-details request with
 * this dialog as its listener. A FillrAddressComponentList that comes back goes to
 * AddressUtility.assignAddressDetails, and an error shows a toast.
 */
package com.quatalor.browsersdk.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalor.browsersdk.fragments.FillrBSDKBaseFragment;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClient;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.ModelBase;
import com.quatalor.profile.AddressUtility;

import net.nordedex.BaseProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;

/**
 * Looks an address up from the text typed in and writes its parts under the address group, or
 * lets the user type the address in instead. The target fragment hears of both through
 * FillrBaseUIEventListener.
 */
public class AddressSelectionDialog extends DialogFragment implements ConsumerAPIClientListener {

    /**
     * Id sent with each lookup. The callbacks never check it, so any address data that arrives is
     * applied.
     */
    private static final int PLACE_DETAILS_REQUEST = 2;

    private AddressUtility addressUtility = null;
    private EditText addressText = null;

    /**
     * The dialog must be made here, because onCreateView reads "element" from the arguments. A
     * bare instance has no arguments, and it fails there.
     */
    public static AddressSelectionDialog newInstance(Element addressElement) {
        AddressSelectionDialog dialog = new AddressSelectionDialog();
        Bundle args = new Bundle();
        args.putSerializable("element", addressElement);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fillflow_address_dialog, container, false);
        Element address = (Element) getArguments().getSerializable("element");

        // The fill screens write into the working copy that the fill stores; the profile screens
        // write the profile itself.
        BaseProfileStore store;
        if (getTargetFragment() instanceof FillrBSDKBaseFragment) {
            store = TempProfileStore.getInstance(getActivity());
        } else {
            store = ProfileStore_.getInstance_(getActivity());
        }
        // The utility must be ready before either button can be tapped, since both click handlers
        // use it.
        addressUtility = new AddressUtility(getActivity(), store);
        addressUtility.setAddressElement(address);
        addressUtility.setDialog(this);
        if (getTargetFragment() instanceof FillrBaseUIEventListener) {
            addressUtility.setFillrBaseUIEventListener((FillrBaseUIEventListener) getTargetFragment());
        }

        ((TextView) view.findViewById(R.id.fillflow_address_title)).setText(address.getDisplayName());
        addressText = (EditText) view.findViewById(R.id.fillflow_address_text);
        view.findViewById(R.id.fillflow_address_lookup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new client with the raw typed text. The result comes back
                // only through onConsumerAPIData or onConsumerAPIError below.
                new ConsumerAPIClient(AddressSelectionDialog.this).getPlaceDetails(
                        getString(R.string.fillflow_address_looking_up), PLACE_DETAILS_REQUEST,
                        addressText.getText().toString());
            }
        });
        // Manual entry sends no request; it closes the dialog and leaves the entry to
        // AddressUtility.
        view.findViewById(R.id.fillflow_address_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                addressUtility.onManualEntry();
            }
        });
        return view;
    }

    @Override
    public boolean onBeforeAPICallback() {
        // False once the dialog is no longer attached to an activity, for example after it is
        // dismissed while a lookup is still running.
        return isAdded();
    }

    /**
     * Log and progress notifications are ignored.
     */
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
        // Every failure shows the same toast. Nothing dismisses the dialog, so the user can try
        // again or pick manual entry.
        Toast.makeText(getActivity(), R.string.address_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConsumerAPIData(int requestId, APIEndpoint endpoint, ModelBase data) {
        // Other model types are ignored; only an address component list reaches AddressUtility.
        if (data instanceof FillrAddressComponentList) {
            addressUtility.assignAddressDetails((FillrAddressComponentList) data);
        }
    }
}
