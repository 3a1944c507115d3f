/*
 * Shows one schema section, named by its path key argument, as an expandable list. readElements
 * flattens the section: plain children stay as rows, while each array child contributes its stored
 * entries as rows plus an add button in arrayButtons. Those entries are also recorded in entries.
 * Adding or removing an entry changes the profile through PopArrayManager, after which refreshView
 * rebuilds both the rows and the buttons. Group clicks open the address lookup or keep pickers
 * from expanding, and input results advance the adapter's Next chain.
 */
package com.quatalor.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.quatalor.browsersdk.dialog.AddressSelectionDialog;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.profile.adapter.ProfileDetailedAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

/**
 * One section of the profile, edited through ProfileDetailedAdapter. Each array is listed as its
 * entries, with a button that adds one; a long press on an entry removes it.
 */
public class ProfileDetailedViewFragment extends BaseFragment implements FillrBaseUIEventListener {

    /**
     * Bundle key for the section's path key, the only argument newInstance sets.
     */
    private static final String ARG_PATH_KEY = "path_key";
    /**
     * The request code ProfileDetailedAdapter gives InputFragmentDialog.
     */
    private static final int REQUEST_CODE_INPUT = 0;
    /**
     * Target request code given to AddressSelectionDialog.
     */
    private static final int REQUEST_CODE_ADDRESS = 1;

    private ExpandableListView listView = null;
    private LinearLayout arrayButtons = null;
    private View removeHint = null;
    private ProfileDetailedAdapter adapter = null;
    private Schema schema = null;
    private ProfileStore profileStore = null;
    private PopArrayManager arrayManager = null;
    /**
     * Array entries currently listed. The long-press handler removes only groups found here, so
     * plain fields cannot be deleted. readElements rebuilds this list on each call.
     */
    private final List<Element> entries = new ArrayList<>();

    /**
     * isArrayOrAddress is not needed: the section's own elements tell arrays and addresses apart.
     */
    public static ProfileDetailedViewFragment newInstance(String pathKey, boolean isArrayOrAddress) {
        ProfileDetailedViewFragment fragment = new ProfileDetailedViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH_KEY, pathKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_profile_detail, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.app_detail_list);
        arrayButtons = (LinearLayout) view.findViewById(R.id.app_detail_arrays);
        removeHint = view.findViewById(R.id.app_detail_hint);

        schema = Schema_.getInstance_(getActivity());
        profileStore = ProfileStore_.getInstance_(getActivity());
        // Wraps the same shared ProfileStore, so adds and removes act on the profile the rest of
        // the screen reads.
        arrayManager = new PopArrayManager(profileStore);

        // readElements uses arrayButtons, removeHint, schema and arrayManager, so it has to run
        // after all of them are set above.
        adapter = new ProfileDetailedAdapter(getActivity(), readElements(), this, listView);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(onGroupClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);
        return view;
    }

    /**
     * The section's children, each array replaced by its stored entries and given an add button.
     * A section that is itself an array lists its entries.
     */
    private List<Element> readElements() {
        Element section = schema.getElement(getArguments().getString(ARG_PATH_KEY));
        // A section that is itself an array goes through the loop as its own single child, so it
        // gets its entries listed and one add button.
        List<Element> children = section.isArrayElement() ? Collections.singletonList(section) : section.getChildElements();
        List<Element> elements = new ArrayList<>();
        // Both are cleared first so that a refresh does not duplicate entries or add buttons.
        entries.clear();
        arrayButtons.removeAllViews();
        for (final Element child : children) {
            if (child.isArrayElement()) {
                // Entries are read for the namespace of the array's first child element, which
                // also supplies the button's display name.
                List<Element> arrayEntries = arrayManager.readAllArrayElemetsForNameSpace(child.getFirstChildElement());
                entries.addAll(arrayEntries);
                elements.addAll(arrayEntries);
                Button add = new Button(getActivity());
                add.setText(getString(R.string.add_array, child.getFirstChildElement().getDisplayName()));
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The array element itself is passed to add an entry, and refreshView then
                        // re-reads the section so the new entry and hint appear.
                        arrayManager.addNamespaceToProfile(child, true);
                        refreshView();
                    }
                });
                arrayButtons.addView(add);
            } else {
                elements.add(child);
            }
        }
        // The remove hint shows only when at least one array entry is listed.
        removeHint.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
        return elements;
    }

    /**
     * A collapsed address opens the address lookup; dates and month-years open their picker from
     * the value and are never expanded.
     */
    private final ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            Element element = (Element) adapter.getGroup(groupPosition);
            // The expanded check means that once onManualEntry has expanded an address, a click on
            // it collapses it normally instead of reopening the lookup. Returning true consumes
            // the click.
            if (element.isAddress() && !parent.isGroupExpanded(groupPosition)) {
                AddressSelectionDialog dialog = AddressSelectionDialog.newInstance(element);
                dialog.setTargetFragment(ProfileDetailedViewFragment.this, REQUEST_CODE_ADDRESS);
                dialog.show(getFragmentManager(), "inputdialog");
                return true;
            }
            // Returning true for non-recursive types consumes the click, so they never expand. Any
            // other group expands and collapses as usual.
            return element.isNonRecursiveType();
        }
    };

    private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The flat position also counts child rows of expanded groups, so it is converted to a
            // packed position before the group is read. Child rows return false and are not
            // consumed.
            long packed = listView.getExpandableListPosition(position);
            if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                return false;
            }
            final Element entry = (Element) adapter.getGroup(ExpandableListView.getPackedPositionGroup(packed));
            // Only listed array entries can be removed; returning false lets the long press go on
            // to default handling.
            if (!entries.contains(entry)) {
                return false;
            }
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.app_remove_entry)
                    .setPositiveButton(R.string.app_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The entry's array is found by its formatted parent path key. The
                            // profile is stored before refreshView re-reads it.
                            arrayManager.removeArray(schema.getElement(entry.getFormattedParentPathKey()), entry);
                            profileStore.store();
                            refreshView();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
    };

    /**
     * InputFragmentDialog has stored the picked value; the rows are redrawn and the Next chain goes
     * on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any result under this code redraws the rows and moves to
        // the next field.
        if (requestCode == REQUEST_CODE_INPUT) {
            adapter.notifyDataSetChanged();
            adapter.moveToNextField();
        }
    }

    @Override
    public void refreshView() {
        // The list is rebuilt from the stored profile, which also recreates the add buttons and
        // the hint.
        adapter.setAllData(readElements());
        adapter.notifyDataSetChanged();
    }

    /**
     * Expands the chosen address so it can be typed in.
     */
    @Override
    public void onManualEntry(Element address) {
        // A null address does nothing. Every group whose path key matches is expanded.
        for (int i = 0; address != null && i < adapter.getGroupCount(); i++) {
            if (address.getPathKey().equals(((Element) adapter.getGroup(i)).getPathKey())) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * Nothing to update when the back stack changes.
     */
    @Override
    public void onBackStackChanged() {
    }
}
