/*
 * Lays out a title and a container, and gives the container to a DataAdapter that reports its row
 * and picker events back here. Subclasses provide the title and fill listContainer through
 * dataAdapter. Picker results come back through onActivityResult and move the adapter to the next
 * field.
 */
package com.quatalor.browsersdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.adapters.DataAdapter;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;

import net.nordedex.schema.Element;

/**
 * Base of the array selection and incomplete-fields screens: a title over the rows a DataAdapter
 * builds, whose events this fragment hears. The row events do nothing unless a screen overrides
 * one.
 */
public abstract class FillrBSDKListFragment extends FillrBSDKBaseFragment implements FillrBaseUIEventListener,
        FillrFormApproveFragment.FillrFormListListener {

    protected DataAdapter dataAdapter = null;
    protected LinearLayout listContainer = null;

    /**
     * Called from onCreateView, before dataAdapter exists, so it must not use the adapter.
     */
    protected abstract String getTitle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fillflow_list_fragment, container, false);
        listContainer = (LinearLayout) view.findViewById(R.id.fillflow_list_container);
        ((TextView) view.findViewById(R.id.fillflow_list_title)).setText(getTitle());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // dataAdapter stays null until this line. Subclasses must call super.onViewCreated before
        // using it, as both list screens do.
        dataAdapter = new DataAdapter(getActivity(), this, FillrFormApproveFragment.FILLR_REQUEST_CODE + 2);
        dataAdapter.setFillrFormListListener(this);
    }

    /**
     * The request and result codes are not checked. Any returned intent moves the adapter on,
     * using the value and key extras that InputFragmentDialog sets. A null intent does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            dataAdapter.moveToNextField(data.getStringExtra("element.value"), data.getStringExtra("element.key"));
        }
    }

    @Override
    public void onManualEntry(Element element) {
        // Manual entry from the address dialog opens that element's fields in the list by its
        // path.
        dataAdapter.expandUsingElementPath(element.getPathKey());
    }

    /**
     * This and the callbacks below do nothing here; FillrArraySelectionFragment overrides
     * onArraySelected.
     */
    @Override
    public void userEditingField(boolean isEditing) {
    }

    @Override
    public void onFocusChanged() {
    }

    @Override
    public void onArrayClicked(ExtensionDataObject dataObj) {
    }

    @Override
    public void onArraySelected() {
    }

    @Override
    public void onDoneClicked(ExtensionDataObject dataObj) {
    }

    @Override
    public void onTitleLongPress(ExtensionDataObject entry) {
    }
}
