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
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.FillrBaseUIEventListener;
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
public class FillrIncompleteFieldsFragment extends FillrBSDKBaseFragment implements FillrBaseUIEventListener {

    private DataAdapter dataAdapter = null;
    private LinearLayout listContainer = null;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fillflow_list_fragment, container, false);
        listContainer = (LinearLayout) view.findViewById(R.id.fillflow_list_container);
        ((TextView) view.findViewById(R.id.fillflow_list_title)).setText(R.string.fillflow_incomplete_title);
        return view;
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

        dataAdapter = new DataAdapter(getActivity(), this, FillrFormApproveFragment.FILLR_REQUEST_CODE + 2);
        dataAdapter.setIsInCompleteFieldMode(true);
        dataAdapter.setFillrFormListListener(onFieldListener);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            dataAdapter.moveToNextField(data.getStringExtra("element.value"), data.getStringExtra("element.key"));
        }
    }

    @Override
    public void refreshView() {
        dataAdapter.inflateGroupAndChildElements(incompleteElements, dataAdapter.getCurrentSelection(), listContainer);
    }

    @Override
    public void onManualEntry(Element element) {
        dataAdapter.expandUsingElementPath(element.getPathKey());
    }

    private FillrFormApproveFragment.FillrFormListListener onFieldListener =
            new FillrFormApproveFragment.FillrFormListListener() {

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
    };
}
