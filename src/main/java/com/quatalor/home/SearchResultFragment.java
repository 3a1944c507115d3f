/*
 * Searches the schema's element names and the stored profile values for one text, and lists the
 * matching elements as groups in an ExpandableListView. onCreate reads the text from the "data"
 * argument and gets the profile store, schema and array manager. onCreateView creates the adapter
 * and calls searchElements, which clears the result map, walks every root element and ends in
 * processSearch, which hands the results to the adapter. Matching is case-insensitive. Tapping an
 * array group adds a new array entry to the profile and reruns the whole search with the same
 * text.
 */
package com.quatalor.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.home.adapter.FSearchResultAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

public class SearchResultFragment extends BaseFragment {

    public static final String TAG = "search_result_tag";
    /**
     * Keyed by path key, so an element found twice appears once; LinkedHashMap keeps the order in
     * which each key was first added.
     */
    private final LinkedHashMap<String, Element> searchResults = new LinkedHashMap<String, Element>();
    private ExpandableListView mListView = null;
    /**
     * Stays null when the fragment was created without an arguments bundle.
     */
    private String mSearchtext = null;
    private PopArrayManager arrayManager = null;
    private ProfileStore profileStore = null;
    private Schema schema = null;
    private FSearchResultAdapter resultAdapter = null;

    public static SearchResultFragment newInstance(Bundle bundle) {
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mSearchtext = bundle.getString("data");
        }

        profileStore = ProfileStore_.getInstance_(getActivity());
        schema = Schema_.getInstance_(getActivity());
        arrayManager = new PopArrayManager(profileStore);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.f_fragment_searchresult, container, false);

        View empty_view = fragmentView.findViewById(android.R.id.empty);
        mListView = (ExpandableListView) fragmentView.findViewById(R.id.f_listview);

        // On a first creation the map is still empty, so the adapter starts with no groups until
        // searchElements fills it two steps later.
        List<Element> elements = new ArrayList<Element>(searchResults.values());

        resultAdapter = new FSearchResultAdapter(getActivity(), elements, this, mListView);
        mListView.setAdapter(resultAdapter);
        // The empty view is shown whenever the adapter reports no groups.
        mListView.setEmptyView(empty_view);

        searchElements(mSearchtext);

        return fragmentView;
    }


    @Override
    public void onBackStackChanged() {

    }

    private void processSearch() {

        String strText = null;

        if (searchResults != null && searchResults.size() > 0) {
            strText = getString(R.string.search_result, mSearchtext);

        } else {
            strText = getString(R.string.no_search_result, mSearchtext);

        }

        // Hands the adapter a fresh copy of the map's values in discovery order, then sets the
        // adapter and the group-click listener again.
        if (searchResults != null) {
            List<Element> elements = new ArrayList<Element>(searchResults.values());
            resultAdapter.setAdapterData(elements);
            mListView.setAdapter(resultAdapter);
            mListView.setOnGroupClickListener(onGroupClickListener);
        }
    }
    /**
     * On expand, every other group is collapsed so at most one is open. The expanded group's label
     * is hidden and its children may take focus.
     */
    ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        // Keeps only one group expanded at a time
        @Override
        public void onGroupExpand(int groupPosition) {
            for (int i = 0; i < resultAdapter.getGroupCount(); i++) {
                if (groupPosition != i) {
                    mListView.collapseGroup(i);
                }
            }
            resultAdapter.hideGroupLabel(groupPosition);
           mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    };

    /**
     * Undoes the expand handling: children lose focus again, the label comes back, and the adapter
     * refreshes.
     */
    ExpandableListView.OnGroupCollapseListener onGroupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
        @Override
        public void onGroupCollapse(int groupPosition) {
            mListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            resultAdapter.showGroupLabel(groupPosition);
            resultAdapter.notifyDataSetChanged();
        }
    };

    private Element getLastAddedElement(Element element) {
        Element child = element.getFirstChildElement();
        if (child != null) {
            ArrayList<Element> arrayElements = arrayManager.readAllArrayElemetsForNameSpace(child);
            if (arrayElements != null) {
                return arrayElements.get(arrayElements.size() - 1);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Passes true to the array manager; nothing happens when arrayManager is null.
     */
    private void addArrayCount(Element element) {
        if (arrayManager != null)
            arrayManager.addNamespaceToProfile(element, true);
    }


    /* Searches schema element names and profile data for the search text.
     */
    public void searchElements(final String search_text) {
        // Cleared first so results from an earlier search never mix with this one.
        searchResults.clear();

        // Reloads the schema before the walk, so the root list reflects its current state.
        schema.loadSchema(getActivity());
        List<Element> rootElements = schema.getRootElements();
        for (int i = 0; i < rootElements.size(); i++) {

            if (rootElements.get(i) instanceof Element) {
                Element parent = rootElements.get(i);

                if (rootElements.get(i) != null) {
                    // Address-detail roots are not walked recursively. Each direct child is tested
                    // with isArrayChildrenMatched and added as a whole when it matches, and
                    // continue skips the general walk below.
                    if (parent.getPathKey().startsWith(getString(R.string.schema_address_details))) {
                        List<Element> addresskids = parent.getChildElements();

                        for (Element child : addresskids) {
                            if (search_text != null && isArrayChildrenMatched(child, search_text.toLowerCase())) {
                                addToSearchResults(child);
                            }
                        }
                        continue;
                    }
                }

                // The text is lowercased once here and each candidate is lowercased before
                // comparing, which makes every match case-insensitive.
                iterateThroughElements(null, parent, search_text.toLowerCase());
            }
        }
        processSearch();
    }


    /**
     * Checks leaf kids at the current level in order. The first kid that has children of its own
     * becomes the new level and the scan restarts there, so kids after it are never checked.
     * Example: kids [A leaf, B with children, C leaf] checks A, then descends into B, and never
     * checks C. Returns true on the first leaf whose visible path or stored value contains the
     * text. A level finished without a match returns false.
     */
    private boolean isArrayChildrenMatched(Element element, String search_text) {
        Element current = element;

        // Descends into the first child that has children of its own
        outer:
        while (true) {
            List<Element> kids = current.getChildElements();

            for (int i = 0; i < kids.size(); i++) {

                Element kid = kids.get(i);

                if (kid != null && kid.hasChildElements()) {
                    current = kid;
                    continue outer;
                }

                if (kid != null && kid.getDisplayName() != null) {
                    String displayValue = profileStore.getData(kid.getPathKey());
                    if (kid.getUserVisiblePath().toLowerCase().contains(search_text)) {
                        return true;
                    }

                    if (displayValue != null && displayValue.toLowerCase().contains(search_text)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private void iterateThroughElements(Element parent, Element element, String search_text) {

        if (element != null && element.isArrayElement()) {

            // With no stored entries only the array's template children are checked. Otherwise the
            // template is checked and each stored entry is walked as well.
            if (arrayManager.getArrayElementCount(element.getFirstChildElement()) == 0) {

                if (isArrayChildrenMatched(element, search_text)) {
                    addToSearchResults(element);
                }
            } else {

                if (isArrayChildrenMatched(element, search_text)) {
                    addToSearchResults(element);
                }

                // Each stored entry is walked with the same parent, so an entry that is itself an
                // array is handled by this same branch.
                ArrayList<Element> elementArraysWithData = arrayManager.readAllArrayElemetsForNameSpace(element.getFirstChildElement());
                for (Element elementWithData : elementArraysWithData) {
                    iterateThroughElements(parent, elementWithData, search_text);
                }
            }

        } else if (element != null && element.isFieldArray()) {
            if (isArrayChildrenMatched(element, search_text)) {
                addToSearchResults(element);
            }
        } else if (element != null) {

            Element current = element;
            List<Element> kids = current.getChildElements();

            // The element itself is checked when it has a schema type and is either a
            // non-recursive type or a leaf. Its visible path must contain the text, but its stored
            // value must equal the text exactly. A match adds it and returns, so its kids are not
            // visited.
            if (schema.getElementType(current) != null &&
                    ((!current.isNonRecursiveType() && !current.hasChildElements()) ||
                            current.isNonRecursiveType())) {

                if (current.getDisplayName() != null) {
                    String data = profileStore.getData(current.getPathKey());
                    if (current.getUserVisiblePath().toLowerCase().contains(search_text)) {
                        addToSearchResults(current);
                        return;
                    }
                    if (data != null && data.toLowerCase().equals(search_text)) {
                        addToSearchResults(current);
                        return;
                    }
                }
            }

            // Kids with children are walked recursively with current as parent. A leaf kid with a
            // display name is added once, when either its visible path or its stored value
            // contains the text.
            for (int i = 0; i < kids.size(); i++) {
                Element kid = kids.get(i);

                if (kid != null && kid.hasChildElements()) {
                    iterateThroughElements(current, kid, search_text);
                } else {
                    if (kid != null && kid.getDisplayName() != null) {
                        String data = profileStore.getData(kid.getPathKey());
                        if (kid.getUserVisiblePath().toLowerCase().contains(search_text)) {
                            addToSearchResults(kid);
                        } else if (data != null && data.toLowerCase().contains(search_text)) {
                            addToSearchResults(kid);
                        }
                    }

                }
            }
        }
    }

    private ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Array groups get a new entry through addArrayCount and the search is rerun.
            // Returning true consumes the tap, so the group does not expand; any other group
            // returns false and the list's default expand or collapse runs.
            Object group = resultAdapter.getGroup(groupPosition);

            boolean handled = false;
            if (group != null && ((Element) group).isArrayElement()) {
                Element element = (Element) group;
                addArrayCount(element);
                searchElements(mSearchtext);
                handled = true;
            }
            return handled;

        }
    };

    private void addToSearchResults(Element element) {

        String key = element.getPathKey();
        // A key already present keeps its original position in the map, and the new element
        // replaces the old one.
        searchResults.put(key, element);
    }
}
