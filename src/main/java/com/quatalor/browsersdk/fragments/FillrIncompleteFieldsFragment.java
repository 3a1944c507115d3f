package com.quatalor.browsersdk.fragments;

import android.os.Bundle;
import android.view.View;

import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.nordedex.schema.Element;

/**
 * Lists the approve screen's elements that still have an empty field, for the user to complete
 * one by one. Addresses filled in automatically from a sibling are taken as chosen.
 */
public class FillrIncompleteFieldsFragment extends FillrBSDKListFragment {

    private ArrayList<ExtensionDataObject> incompleteElements = new ArrayList<>();

    public static FillrIncompleteFieldsFragment newInstance(LinkedHashMap<String, Element> processedElementMap,
            HashMap<String, ExtensionDataObject> preSelectedEmptyFields) {
        FillrIncompleteFieldsFragment fragment = new FillrIncompleteFieldsFragment();
        Bundle args = new Bundle();
        args.putSerializable("processedElementMap", processedElementMap);
        args.putSerializable("preSelectedEmptyFields", preSelectedEmptyFields);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fillflow_incomplete_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Map<String, Element> elements = (Map<String, Element>) getArguments().getSerializable("processedElementMap");
        Map<String, ExtensionDataObject> preSelected =
                (Map<String, ExtensionDataObject>) getArguments().getSerializable("preSelectedEmptyFields");
        TempProfileStore tempProfileStore = TempProfileStore.getInstance(getActivity());

        incompleteElements.clear();
        for (Map.Entry<String, Element> entry : elements.entrySet()) {
            Element element = entry.getValue();
            if (preSelected.containsKey(entry.getKey())) {
                element = preSelected.get(entry.getKey()).getElement();
            }
            if (hasEmptyField(tempProfileStore, element)) {
                incompleteElements.add(new ExtensionDataObject(entry.getKey(), null, element));
            }
        }

        dataAdapter.setIsInCompleteFieldMode(true);
        dataAdapter.inflateGroupAndChildElements(incompleteElements, null, listContainer);
    }

    /**
     * Whether a field that may be shown as incomplete has no value in the working profile. Date,
     * month-year and image elements count as one field.
     */
    private boolean hasEmptyField(TempProfileStore store, Element element) {
        if (element.isNonRecursiveType() || !element.hasChildElements()) {
            String value = store.getData(element.getPathKey());
            return element.shouldShowIncompleteField() && (value == null || value.trim().length() == 0);
        }
        for (Element child : element.getChildElements()) {
            if (hasEmptyField(store, child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the field being edited in the working profile, before the approve screen returns.
     */
    public void storeCurrentField() {
        dataAdapter.storeCurrentElementData();
    }

    @Override
    public void refreshView() {
        dataAdapter.inflateGroupAndChildElements(incompleteElements, dataAdapter.getCurrentSelection(), listContainer);
    }
}
