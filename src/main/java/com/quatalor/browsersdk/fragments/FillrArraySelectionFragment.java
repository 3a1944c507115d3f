package com.quatalor.browsersdk.fragments;

import android.os.Bundle;
import android.view.View;

import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

/**
 * Lists the stored entries of the array or address group being edited ("editing.element") so the
 * user can pick the one to fill with. An entry without data can be filled in or, for an address,
 * looked up first. The choice is kept per group in getSelectedEntries and per site in the
 * preferences.
 */
public class FillrArraySelectionFragment extends FillrBSDKListFragment {

    public interface FillrArraySelectionListener {
        void onArraySelected();
    }

    private FillrArraySelectionListener mListener = null;
    private HashMap<String, ExtensionDataObject> selectedEntries = null;
    private ExtensionDataObject editingElement = null;
    private ArrayList<ExtensionDataObject> entries = new ArrayList<>();

    public void setFillrFormListListener(FillrArraySelectionListener listener) {
        mListener = listener;
    }

    public HashMap<String, ExtensionDataObject> getSelectedEntries() {
        return selectedEntries;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedEntries = (HashMap<String, ExtensionDataObject>) getArguments().getSerializable("selectedEntries");
        editingElement = (ExtensionDataObject) getArguments().getSerializable("editing.element");
    }

    @Override
    protected String getTitle() {
        return getString(R.string.choose_your_array,
                Schema_.getInstance_(getActivity()).getElement(editingElement.getNamespace()).getDisplayName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dataAdapter.setIsInSelectionMode(true);
        showEntries();
    }

    /**
     * Array entries come from the working profile, so ones added or filled here show; addresses
     * are the group's siblings under the address details.
     */
    private void showEntries() {
        String groupKey = editingElement.getNamespace();
        Schema schema = Schema_.getInstance_(getActivity());
        Element group = schema.getElement(groupKey);
        List<Element> elements;
        if (group.isAddress()) {
            elements = new PopArrayManager(ProfileStore_.getInstance_(getActivity()))
                    .getAddressElements(schema.getElement(group.getParentPathKey()));
        } else {
            elements = TempProfileStore.getInstance(getActivity()).readAllArrayElemetsForNameSpace(group);
        }
        entries.clear();
        for (Element element : elements) {
            ExtensionDataObject entry = new ExtensionDataObject(groupKey, null, element.clone());
            entry.setGroupKey(groupKey);
            entries.add(entry);
        }
        ExtensionDataObject current = selectedEntries.get(groupKey);
        dataAdapter.inflateGroupAndChildElements(entries, current != null ? current : editingElement,
                listContainer);
    }

    @Override
    public void refreshView() {
        showEntries();
    }

    /**
     * An entry with data was tapped: it becomes the group's choice, remembered for this site.
     */
    @Override
    public void onArraySelected() {
        ExtensionDataObject selection = dataAdapter.getCurrentSelection();
        selectedEntries.put(selection.getGroupKey(), selection);
        mPreferences.setSelectedArrayIndex(getSDKProfileActivity().getDomain(), selection.getGroupKey(),
                dataAdapter.getCurrentSelectedIndex());
        if (mListener != null) {
            mListener.onArraySelected();
        }
    }
}
