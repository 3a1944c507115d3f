/*
 * Builds and drives an editable profile form inside a LinearLayout. Each ExtensionDataObject
 * becomes a row. An element with children, unless it is a non-recursive type, gets a collapsible
 * title row; any other element gets a single input row. Tapping a title toggles its child rows and
 * clears the child rows of every other title. In selection, complete-field or approve modes the
 * tap may instead go to FillrFormListListener or open an address dialog. Field edits go to
 * TempProfileStore, and on focus loss also to the persisted ProfileStore. Fields that are not
 * edited inline open an InputFragmentDialog, whose result comes back through moveToNextField,
 * which moves focus to the next field. The mode setters must run before
 * inflateGroupAndChildElements, because setTitle reads those flags as each row is built.
 */
package com.quatalor.browsersdk.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.dialog.AddressSelectionDialog;
import com.quatalor.browsersdk.dialog.InputFragmentDialog;
import com.quatalor.browsersdk.fragments.FillrBSDKBaseFragment;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrGAAnalyticsHelper;
import com.quatalor.core.customviews.Utils;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.profile.adapter.HelperElement;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.ImageResourceLoader;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

/**
 * Also acts as a View.OnClickListener, so child rows and non-inline fields can send clicks to
 * onClick, which opens the picker dialog for the tapped element.
 */
public class DataAdapter extends FillrBaseAdapter implements View.OnClickListener {

    public static final int ADAPTER_ARRAY_REFRESH_CODE = 10;
    /**
     * Static counter that supplies view ids for input fields, shared by every instance. It is
     * incremented before each use, so the first field ever built gets id 2, the next 3, and so on.
     */
    private static int count = 1;
    public int requiredCount = 0;
    private LayoutInflater mLayoutInflater = null;
    private PopArrayManager popArrayManager = null;
    private Schema schema;
    private FillrBSDKBaseFragment mHostingFragment = null;
    /**
     * Most recently created dialog, either the input picker or the address selection dialog.
     * launchPicker builds a new one only when this is null or no longer visible, and isHostVisible
     * requires it to be non-null.
     */
    private DialogFragment frag = null;
    /**
     * Rows are built in this list's order, so an index here equals the Integer tag on the matching
     * title row and the key in allTitleViews.
     */
    private List<ExtensionDataObject> groupElements = null;
    /**
     * Field currently being filled through a picker or keyboard. moveToNextField reads its group
     * and child positions to decide where focus goes next, and clears it at the end.
     */
    private HelperElement currentElement = null;
    private LinearLayout parentContainer = null;
    /**
     * Group index to row view: the title row for groups with children, or the single input row for
     * leaf elements. Every index gets an entry during inflation, so keys run from 0 to size minus
     * 1.
     */
    private HashMap<Integer, View> allTitleViews = new HashMap<Integer, View>();
    /**
     * Group index to a map of child index to child row. It is filled only when a group is expanded
     * or an address is pasted, and it is cleared only on full inflation.
     */
    private HashMap<Integer, HashMap<Integer, View>> allChildViews = new HashMap<Integer, HashMap<Integer, View>>();
    /**
     * Group index to expanded state. A missing entry means the group has never been toggled, and
     * callers treat that the same as collapsed.
     */
    private HashMap<Integer, Boolean> isExpanded = new HashMap<Integer, Boolean>();
    /**
     * When set, title rows show the tick container and edit button, and tapping an address group
     * opens the address selection dialog on first expansion.
     */
    private boolean isInSelectionMode = false;
    /**
     * Set when a picker is launched or focus is moved programmatically. moveToNextField advances
     * focus only while this is true.
     */
    private boolean shouldMoveNext;
    /**
     * Approve-screen mode: titles render their summary in a read-only MaterialEditText, and array
     * or address groups are delegated to the listener instead of expanding.
     */
    private boolean mIsInFinalScreen = false;
    private boolean mIsInCompleteFieldMode = false;
    /**
     * Index of the selected group. updateClickedView checks only this group's box.
     */
    private int mCurrentSelection = 0;
    private FillrFormApproveFragment.FillrFormListListener fillrFormListListener = null;
    /**
     * Request code given to dialogs as their target-fragment code. It is also compared with
     * FILLR_REQUEST_CODE + 2 to decide whether tapping an open group may collapse it.
     */
    private int refreshCode = -1;
    private TempProfileStore tempProfileStore = null;
    private ProfileStore_ profileStore = null;
    private AdapterPlumbing mPlumbing = null;
    /**
     * One-shot flag set by expandUsingElementPath so that the next expansion skips the address
     * dialog. expandTitleAndAddViews resets it just before the group is toggled.
     */
    private boolean mShouldExpand = false;
    /**
     * Click handler for title rows and their click boxes. In selection mode it first marks the
     * tapped group as selected. A group that already has data goes to onArraySelected when a
     * listener is set. An unopened address group shows the address dialog. Anything else is
     * toggled.
     */
    private View.OnClickListener onGroupClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // If this is the approval screen and the accompanied field is an
            // array field, we then display the array dialog
            if (isInSelectionMode && v.getTag() instanceof Integer) {
                // The Integer tag is the group index set in inflateGroupAndChildElements, or in
                // setTitle for the approve-screen field.
                int clickedIndex = (Integer) v.getTag();
                mCurrentSelection = clickedIndex;
                updateClickedView();
                // Get the selected element
                ExtensionDataObject selectedExtensionObject = groupElements.get(clickedIndex);
                Element selectedElement = selectedExtensionObject.getElement();

                // check if the selected element contains data or not.
                boolean hasData = popArrayManager.hasData(tempProfileStore, selectedElement);
                // hasData is checked against the temporary store, so unsaved edits count as data.
                Boolean expanded = isExpanded.get(clickedIndex);
                // When the element has data and a listener is set, only onArraySelected is called;
                // the group is not expanded locally.
                if (fillrFormListListener != null && hasData) {
                    fillrFormListListener.onArraySelected();
                } else if (selectedElement.isAddress() && (expanded == null || !expanded.booleanValue())) {
                    showAddressSelectionDialog(selectedElement);
                } else {
                    expandTitleAndAddViews(v);
                }

            } else {
                // Outside selection mode the tap toggles the group directly;
                // expandTitleAndAddViews still applies its own address and approve-screen rules.
                expandTitleAndAddViews(v);
            }
        }
    };

    /**
     * hostingFragment must be non-null, because its context supplies the persisted ProfileStore.
     * PopArrayManager wraps that persisted store, while its hasData calls in this class are given
     * the temporary store.
     */
    public DataAdapter(Activity activity, FillrBSDKBaseFragment hostingFragment, int refreshCode) {
        this.mActivity = activity;
        mLayoutInflater = this.mActivity.getLayoutInflater();
        schema = Schema_.getInstance_(activity);
        this.mHostingFragment = hostingFragment;
        this.refreshCode = refreshCode;
        tempProfileStore = TempProfileStore.getInstance(activity);
        profileStore = ProfileStore_.getInstance_(hostingFragment.getContext());
        popArrayManager = new PopArrayManager(profileStore);
        mPlumbing = new AdapterPlumbing(activity);
    }

    /**
     * Copies the value stored for the source element into the destination element (and their children accordingly),
     * replacing the current value of the destination
     *
     * @param destination element receiving the values
     * @param source      element the values are copied from
     */
    private void copyChildrenElementsValueRecursively(Element destination, Element source) {
        // Replace value in destination with value in source recursively
        String firstValue = tempProfileStore.getData(source.getPathKey());
        // A missing source value deletes the destination value, so a copied group never keeps old
        // values the source does not have.
        if (firstValue != null) {
            // there is data to replicate, so input the value into the store
            tempProfileStore.setData(destination.getPathKey(), firstValue, true);
        } else {
            // there is nothing from the source to replicate, so remove
            // value from the destination
            tempProfileStore.deleteData(destination.getPathKey());
        }
        // Children are paired by element name, not by position. Each destination child is compared
        // with every source child, so a destination Street receives the source Street value
        // wherever it sits in the list. Recursion stops where either side has no children.
        if (destination.hasChildElements() && source.hasChildElements()) {
            // get each child element and compare
            // call copy recursively
            List<Element> childElements = destination.getChildElements();
            for (Element tempChild : childElements) {
                String pathCompared = tempChild.getElementName();
                for (Element tempChildInner : source.getChildElements()) {
                    if (pathCompared.equals(tempChildInner.getElementName())) {
                        copyChildrenElementsValueRecursively(tempChild, tempChildInner);
                    }
                }
            }
        }


    }

    /**
     * Selects the group in the Integer tag of the tapped view, updates the check boxes and
     * notifies onArraySelected. A view without an Integer tag would fail at the cast.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mCurrentSelection = (Integer) v.getTag();
            updateClickedView();
            if (fillrFormListListener != null) {
                fillrFormListListener.onArraySelected();
            }
        }
    };
    /**
     * Attached to the tick box, its container and the edit button. It skips the selection-mode
     * checks in onGroupClicked and goes straight to expandTitleAndAddViews.
     */
    private View.OnClickListener onEditIconClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            expandTitleAndAddViews(v);
        }
    };

    /**
     * Clears the child rows of every title whose Integer tag differs from indexClicked. Leaf input
     * rows carry a HelperElement tag and are skipped. Only views are removed; the isExpanded
     * entries of those groups are left as they were.
     */
    private void removeOtherChildViewsOnExpand(int indexClicked) {

        // Iterate over all titles
        for (Map.Entry<Integer, View> entry : allTitleViews.entrySet()) {
            // Check if corresponding title exists
            View titleView = entry.getValue();
            if (titleView != null) {
                if (titleView.getTag() != null && titleView.getTag() instanceof Integer) {
                    Integer checkForSameIndex = (Integer) titleView.getTag();
                    // Check whether index clicked is the same as the view
                    // iterating
                    if (checkForSameIndex != indexClicked) {
                        // Remove all child views
                        removeAllChildViews(entry.getValue());

                    }
                }

            }
        }

    }

    /**
     * Simulates a tap on the given group. If that index holds a leaf input row, its HelperElement
     * tag makes every branch of onGroupClicked do nothing.
     */
    public void expandGroup(int indexclicked) {
        if (indexclicked >= 0 && indexclicked < allTitleViews.size()) {
            View v = allTitleViews.get(indexclicked);
            onGroupClicked.onClick(v);
        }
    }


    /**
     * frag is assigned before isHostVisible runs, because that check requires a dialog. The chosen
     * address returns to the hosting fragment under refreshCode.
     */
    public void showAddressSelectionDialog(Element element) {
        frag = getAddressSelectionDialog(element);
        if (isHostVisible()) {
            frag.setTargetFragment(mHostingFragment, refreshCode);
            frag.show(mHostingFragment.getFragmentManager(), "inputdialog");
        }
    }

    /** Expanding the title and adding the respective views */


    private void expandTitleAndAddViews(View v) {
        // If user has clicked on the group header

        if (v.getTag() instanceof Integer) {

            // Index of the tapped group, read from the Integer tag of the tapped view.
            int indexClicked = (Integer) v.getTag();

            // If group already expanded do nothing
            Boolean expanded = isExpanded.get(indexClicked);
            // With refreshCode equal to FILLR_REQUEST_CODE + 2, a group that is already open
            // ignores taps. With any other code a tap toggles it, so a second tap on an open group
            // collapses it.
            if (FillrFormApproveFragment.FILLR_REQUEST_CODE + 2 != refreshCode || expanded == null || !expanded.booleanValue()) {
                // Guards against taps on a group index that has no row.
                if (indexClicked < allTitleViews.size()) {
                    View selectedTitleView = allTitleViews.get(indexClicked);
                    // See here, inside the title view is linear layout that
                    // groups all the views.

                    mCurrentSelection = indexClicked;
                    // If this is the final review screen, and the accompanied
                    // element is an array element, goes inside by
                    // using the callback/weak reference listener
                    if (indexClicked < groupElements.size()) {
                        ExtensionDataObject selectedExtensionObject = groupElements.get(indexClicked);
                        Element selectedElement = selectedExtensionObject.getElement();

                        // On the approve screen with a listener, a field-array child of an array
                        // element, or any address, goes to onArrayClicked and returns without
                        // expanding. schema.getElement must find the parent path for this check.
                        if (selectedElement != null && mIsInFinalScreen && fillrFormListListener != null) {
                            if ((schema.getElement(selectedElement.getParentPathKey()).isArrayElement() && selectedElement
                                    .isFieldArray()) || selectedElement.isAddress()) {
                                fillrFormListListener.onArrayClicked(selectedExtensionObject);
                                return;
                            }
                        } else if (isInSelectionMode && selectedElement.isAddress()) {
                            // if user is opening for the first time and is not
                            // in the final approve screen, we
                            // pull up the
                            // address dialog
                            if (expanded == null || !expanded.booleanValue()) {
                                // Expanding for the first time. Hence, we show
                                // dialog here instead
                                if (!mShouldExpand) {
                                    // First opening of an address group in selection mode shows
                                    // the address dialog instead of the fields, unless
                                    // expandUsingElementPath set mShouldExpand.
                                    showAddressSelectionDialog(selectedElement);
                                    return;
                                }
                            }

                        } else if (mIsInCompleteFieldMode && selectedElement.isAddress()) {
                            // if user is opening for the first time and is not
                            // in the final approve screen, we
                            // pull up the
                            // address dialog
                            if (expanded == null || !expanded.booleanValue()) {
                                // Expanding for the first time. Hence, we show
                                // dialog here instead
                                if (!mShouldExpand) {
                                    // Complete-field mode treats an unopened address group the
                                    // same way as selection mode.
                                    showAddressSelectionDialog(selectedElement);
                                    return;
                                }
                            }

                        }

                        // Reset flag
                        mShouldExpand = false;
                        // Else just deal with normally expanding of the
                        // fields
                        processGroupClick(selectedTitleView, indexClicked, expanded, selectedElement);
                    }
                }

            }
        }

    }

    /**
     * The edit button is optional in the row layout, so a missing view is skipped.
     */
    private void setEditButtonVisibility(View selectedTitleView, int visibility) {
        ImageView editButton = (ImageView) selectedTitleView.findViewById(R.id.com_quatalor_ic_edit);
        if (editButton != null) {
            editButton.setVisibility(visibility);
        }
    }

    /**
     * Flips the group's isExpanded state. On expand it adds child rows, hides the summary and, for
     * addresses, shows the paste button. On collapse it restores the summary and drops the child
     * rows. In both cases it then clears other groups' children and refreshes the check boxes.
     */
    private void processGroupClick(View selectedTitleView, int indexClicked, Boolean expanded, Element selectedElement) {

        boolean shouldBeExpanded = true;

        // A null record means the group was never opened, so this tap always expands.
        if (expanded != null) {
            // If the group is already expanded, now want to contract it, or
            // vice versa
            shouldBeExpanded = (!(expanded.booleanValue()));
            // Example: a stored true gives shouldBeExpanded false, and false is recorded, so this
            // tap collapses.
            isExpanded.put(indexClicked, shouldBeExpanded);
        } else {
            // No record of the boolean object hence, first time expanding
            isExpanded.put(indexClicked, true);
        }

        if (shouldBeExpanded) {
            // now show all views and we are opening this title. Must be request
            // to expand
            handleOnTitleClicked(selectedElement, selectedTitleView, indexClicked);
            // hide Edit Title
            hideTitleView(selectedTitleView, selectedElement);
            // The paste button appears only when at least one other group holds data to copy from,
            // and the edit button is hidden while the address is open.
            if (groupElements.get(indexClicked).getElement().isAddress()) {
                ArrayList<Element> elementsToCopy = elementsToCopy(indexClicked);
                ImageView pasteFromBtn = (ImageView) selectedTitleView.findViewById(R.id.paste_from_btn);
                pasteFromBtn.setVisibility(elementsToCopy.size() > 0 ? View.VISIBLE : View.GONE);
                setEditButtonVisibility(selectedTitleView, View.GONE);
            }
        } else {
            // remove all the views as we are collapsing
            showTitleView(selectedTitleView);
            // showTitleView, just above, may already have rebuilt every row through refreshViews.
            // The calls from here on then act on the old title row, while
            // removeOtherChildViewsOnExpand and updateClickedView use the rebuilt maps.
            removeAllChildViews(selectedTitleView);
            ImageView pasteFromBtn = (ImageView) selectedTitleView.findViewById(R.id.paste_from_btn);
            pasteFromBtn.setVisibility(View.GONE);
            setEditButtonVisibility(selectedTitleView, View.VISIBLE);
        }

        removeOtherChildViewsOnExpand(indexClicked);
        updateClickedView();
    }

    public void setFillrFormListListener(FillrFormApproveFragment.FillrFormListListener listListener) {
        this.fillrFormListListener = listListener;
    }

    /**
     * Discards all rows and row maps and rebuilds the form from elements. Mode flags must already
     * be set, because setTitle reads them for each row. iniSelection picks the initially selected
     * group.
     */
    public void inflateGroupAndChildElements(List<ExtensionDataObject> elements, ExtensionDataObject iniSelection,
                                             LinearLayout parent) {
        allTitleViews.clear();
        allChildViews.clear();
        parentContainer = parent;
        groupElements = elements;
        mCurrentSelection = 0;
        // Matching is by path key. If several groups share the key the last one wins, and with no
        // match the selection stays at 0.
        if (iniSelection != null) {
            // find the index of the initial selection
            for (ExtensionDataObject eo : groupElements) {
                if (eo.getElement().getPathKey().equals(iniSelection.getElement().getPathKey())) {
                    mCurrentSelection = groupElements.indexOf(eo);
                }
            }
        }

        // The container is emptied so that repeated inflation does not stack copies of the rows.
        parent.removeAllViews();
        Element e = null;
        for (int i = 0; i < groupElements.size(); i++) {

            e = groupElements.get(i).getElement();
            // Elements with children that are not non-recursive types become collapsible titles.
            // Everything else becomes one input row with child index -1.
            if (e != null && e.hasChildElements() && !e.isNonRecursiveType()) {

                LinearLayout groupViews = (LinearLayout) mLayoutInflater.inflate(
                        R.layout.com_quatalor_row_title, null);
                RelativeLayout clickBox = (RelativeLayout) groupViews.findViewById(R.id.rlEdittextContainer);
                // Both the row and its click box carry the index, so either can report which group
                // was tapped.
                groupViews.setTag(i);
                clickBox.setTag(i);
                parent.addView(groupViews);

                setTitle(groupViews, e, i);

                // This helps track the views assosiated.
                allTitleViews.put(i, groupViews);

                // The row and its click box share onGroupClicked, so either can toggle the group.
                groupViews.setOnClickListener(onGroupClicked);

                // Long press reports the group to onTitleLongPress. Returning false leaves the
                // long press unconsumed.
                groupViews.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (v.getTag() instanceof Integer) {
                            int index = (Integer) v.getTag();
                            if (fillrFormListListener != null && index < allTitleViews.size() && index < groupElements.size()) {

                                fillrFormListListener.onTitleLongPress(groupElements.get(index));
                            }

                        }
                        return false;
                    }
                });
                clickBox.setOnClickListener(onGroupClicked);

                // Only address groups get a working paste button; other elements are ignored
                // inside setCopyAddressFunction.
                setCopyAddressFunction(e, i, groupViews);
            } else {
                // Directly add the text
                addChildViewToParentContainer(parent, e, i, -1);
            }

        }
    }

    /**
     * Wires the paste button of an address group to a dialog listing the other groups that hold
     * data. Choosing one copies its values into this group in the temporary store, then redraws
     * the title and rebuilds its child rows from the copied values.
     */
    private void setCopyAddressFunction(final Element groupElement, final int titleIndex, final LinearLayout groupViews) {
        // Set 'Paste from' button function if its address
        if (groupElement != null && groupElement.isAddress()) {
            ImageView pasteFromBtn = (ImageView) groupViews.findViewById(R.id.paste_from_btn);
            pasteFromBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The list is computed on each tap, so groups filled since the rows were built
                    // are included.
                    final ArrayList<Element> elementsToCopy = elementsToCopy(titleIndex);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.f_copy, groupElement.getDisplayName()));
                    String[] titles = new String[elementsToCopy.size()];
                    for (int i = 0; i < titles.length; i++) {
                        Element elementToCopy = elementsToCopy.get(i);
                        // Field-array entries are labelled with a 1-based position so repeated
                        // names can be told apart; position 0 gives the display name followed by "
                        // 1".
                        if (elementToCopy.isFieldArray()) {
                            titles[i] = elementToCopy.getDisplayName() + " " + (elementToCopy.getPosition() + 1);
                        } else {
                            titles[i] = elementToCopy.getDisplayName();
                        }
                    }
                    builder.setItems(titles, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Element sourceElement = elementsToCopy.get(which);
                            // Values are copied in the temporary store only; the persisted store
                            // is untouched until a field loses focus.
                            copyChildrenElementsValueRecursively(groupElement, sourceElement);
                            setTitle(groupViews, groupElement, titleIndex);

                            // Old child rows are removed first so that the rebuilt rows are not
                            // added after them.
                            removeAllChildViews(groupViews);
                            // After copying, show each child views.
                            if (groupViews.getTag() instanceof Integer) {
                                int groupIndex = (Integer) groupViews.getTag();
                                Element e = null;
                                // Child rows are added even if the group was collapsed, so a paste
                                // leaves the new values visible.
                                for (int k = 0; k < groupElement.getChildrenCount(); k++) {
                                    // Get each and every child view for
                                    // each and every group
                                    // element
                                    e = groupElement.getChildElementAt(k);
                                    LinearLayout groupLayout = ((LinearLayout) groupViews.findViewById(R.id.groupView));
                                    addChildViewToParentContainer(groupLayout, e, groupIndex, k);
                                }

                            }
                        }
                    });
                    // Cancel only dismisses the dialog; nothing is copied.
                    builder.setNegativeButton(mActivity.getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Collects the group elements, other than the clicked one, that already hold data, so their values can be
     * copied.
     *
     * @param indexClicked index of the group to exclude
     */
    private ArrayList<Element> elementsToCopy(int indexClicked) {
        ArrayList<Element> elementsToCopy = new ArrayList<Element>();
        // Loop through group elements
        for (int i = 0; i < groupElements.size(); i++) {
            if (i != indexClicked) {
                Element groupElement = groupElements.get(i).getElement();
                List<String> datas = new ArrayList<String>();
                // A group counts as holding data when walking its hierarchy adds at least one
                // string to datas. The result keeps the order of groupElements.
                mPlumbing.travelThroughElementHierarchy(groupElement, datas);
                if (datas.size() > 0) {
                    elementsToCopy.add(groupElement);
                }
            }
        }
        return elementsToCopy;
    }

    /**
     * The summary text is made invisible and set to zero height so it takes no space above the
     * child rows. The keyboard is hidden as the group opens. The element argument is not read.
     */
    private void hideTitleView(View groupViews, Element e) {
        TextView textView = (TextView) groupViews.findViewById(R.id.txtvalue);
        ImageView imgLogo = (ImageView) groupViews.findViewById(R.id.img_logo);

        if (textView != null) {
            textView.setVisibility(View.INVISIBLE);

            int height = (int) Utils.dp2px(mActivity.getResources(), 0);
            textView.setHeight(height);
        }

        if (imgLogo != null) {
            imgLogo.setVisibility(View.INVISIBLE);
        }

        GeneralUtilities.hideKeyboard(mActivity);
    }

    /**
     * Restores the logo and the 25 dp summary. When the summary view exists, it also rebuilds the
     * whole list through refreshViews, which redraws every title from the stores.
     */
    private void showTitleView(View groupViews) {
        TextView textView = (TextView) groupViews.findViewById(R.id.txtvalue);
        ImageView imgLogo = (ImageView) groupViews.findViewById(R.id.img_logo);

        if (imgLogo != null) {
            imgLogo.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
            int height = (int) Utils.dp2px(mActivity.getResources(), 25);
            textView.setHeight(height);
            textView.setVisibility(View.VISIBLE);

            refreshViews();
        }


    }

    /**
     * Array elements add no child rows when opened. Other elements get one input row per child,
     * each registered in allChildViews under its child index.
     */
    private void handleOnTitleClicked(Element e, View groupViews, int groupIndex) {
        // If it is as an array element, no need to show as it would be
        // easier for user to understand

        if (e != null && e.isArrayElement()) {
            // Array elements do not show their children
        } else if (e != null) {
            // Get each and every child view for each and every group element
            for (int k = 0; k < e.getChildrenCount(); k++) {
                Element childElement = e.getChildElementAt(k);
                LinearLayout layout = ((LinearLayout) groupViews.findViewById(R.id.groupView));
                addChildViewToParentContainer(layout, childElement, groupIndex, k);
            }
        }
    }

    /**
     * Clears only the nested groupView container, so the title row itself stays. A null row or a
     * layout without that container is ignored.
     */
    private void removeAllChildViews(View groupViews) {
        if (groupViews != null) {
            LinearLayout groupLayout = (LinearLayout) groupViews.findViewById(R.id.groupView);
            if (groupLayout != null) {
                groupLayout.removeAllViews();
            }
        }
    }

    /**
     * The row is added to the parent before it is configured, so the sibling before it can be
     * found for focus chaining. Example: with two rows already present the count becomes 3 and the
     * previous row is at index 1.
     */
    private void addChildViewToParentContainer(LinearLayout parent, Element e, int groupIndex, int childIndex) {
        View childView = mLayoutInflater.inflate(R.layout.com_quatalor_row_subtitle, null);

        parent.addView(childView);

        // A child index of -1 marks a leaf row standing in for a group. It is stored in
        // allTitleViews only when that slot is still empty.
        if (childIndex == -1) {
            View existingView = allTitleViews.get(groupIndex);
            if (existingView == null) {
                allTitleViews.put(groupIndex, childView);
            }
        } else {
            HashMap<Integer, View> existingView = allChildViews.get(groupIndex);
            if (existingView == null) {
                existingView = new HashMap<Integer, View>();
                existingView.put(childIndex, childView);
                allChildViews.put(groupIndex, existingView);
            } else {
                existingView.put(childIndex, childView);
                allChildViews.put(groupIndex, existingView);
            }
        }
        View previousView = null;
        if (parent.getChildCount() > 1) {
            previousView = parent.getChildAt(parent.getChildCount() - 2);
        }
        // setSubTitle needs previousView to link the Next key from the earlier field to this one.
        setSubTitle(childView, e, previousView, groupIndex, childIndex);
    }

    /**
     * Used on the approve screen, where the summary field replaces the label and header views. All
     * three views must exist in the layout.
     */
    private void hideTitleHeader(View groupViews) {


        TextView txvSubHeader1 = (TextView) groupViews.findViewById(R.id.txtField);
        View title_subheader = groupViews.findViewById(R.id.title_subheader);
        View headerField = groupViews.findViewById(R.id.headerField);
        title_subheader.setVisibility(View.GONE);
        txvSubHeader1.setVisibility(View.GONE);
        headerField.setVisibility(View.GONE);
    }

    /**
     * Sets the resource image in appropriate manner specific to the credit card type provided.
     *
     * @param finalEditText - The field that receives the image
     * @param element       - The element specific for which we want the type
     */
    private void setCreditCardImage(EditText finalEditText, Element element) {


        // Credit Card Image setting
        if (null != element) {
            // 1) Get the card type value from the passed element, if can be
            // found
            String cardType = null;
            String pathToUse = element.getPathKey();
            // The card type is read from the element itself when its path ends in ".Type".
            // Otherwise it comes from the first child whose path does.
            if (!pathToUse.endsWith(".Type")) {
                for (Element childElement : element.getChildElements()) {
                    if (childElement.getPathKey().endsWith(".Type")) {
                        cardType = tempProfileStore.getData(childElement.getPathKey());
                        break;
                    }
                }
            } else {
                cardType = tempProfileStore.getData(element.getPathKey());
            }
            // 2) We got the type, so lets look for the appropriate image to
            // return
            if (cardType != null && !cardType.isEmpty() && element.getPathKey().contains("CreditCards.CreditCard")) {
                int resourceId = ImageResourceLoader.getTinyImageResourceIdForCreditCardType(cardType);
                // 3) See if the credit card type is valid, and can find image
                if (resourceId != 0) {
                    Drawable img = mActivity.getResources().getDrawable(resourceId);
                    // setCompoundDrawables uses the drawable's bounds as given, so they are set
                    // here to 20 by 10 dp.
                    img.setBounds(0, 0, (int) com.quatalor.core.customviews.Utils.dp2px(mActivity.getResources(), 20),
                            (int) com.quatalor.core.customviews.Utils.dp2px(mActivity.getResources(), 10));
                    finalEditText.setCompoundDrawables(img, null, null, null);
                }
            }
        }
    }

    /**
     * Fills a title row from element e at index pos. Address groups in complete-field or approve
     * mode, and field arrays on the approve screen, return early with their own label text. Every
     * other element falls through to the shared path. Each path builds a summary string by walking
     * the element's values in the temporary store.
     */
    private void setTitle(View groupViews, Element e, final int pos) {

        MaterialEditText finalEditText = null;
        LinearLayout ll_change = null;


        TextView txtSubHeader1 = (TextView) groupViews.findViewById(R.id.txtField);
        TextView txvSubHeader2 = (TextView) groupViews.findViewById(R.id.txtvalue);
        ImageView imgLogo = (ImageView) groupViews.findViewById(R.id.img_logo);
        CheckBox tick = (CheckBox) groupViews.findViewById(R.id.com_quatalor_id_tick_img);
        ImageButton edit = (ImageButton) groupViews.findViewById(R.id.com_quatalor_ic_edit);
        RelativeLayout rl_tick = (RelativeLayout) groupViews.findViewById(R.id.com_quatalor_id_tick);


        // On the approve screen the header views are hidden and the row shows a read-only
        // MaterialEditText holding the summary.
        if (mIsInFinalScreen) {

            hideTitleHeader(groupViews);

            RelativeLayout rlEdittextContainer = (RelativeLayout) groupViews.findViewById(R.id.rlEdittextContainer);
            ll_change = (LinearLayout) groupViews.findViewById(R.id.ll_change);
            finalEditText = (MaterialEditText) rlEdittextContainer.findViewById(R.id.final_txtField2);


            rlEdittextContainer.setVisibility(View.VISIBLE);
            // Do not show the keyboard for this field
            finalEditText.setInputType(InputType.TYPE_NULL);
            // TYPE_NULL keeps the keyboard closed. Tagging with pos lets a tap on the field reach
            // onGroupClicked as a group tap.
            finalEditText.setTag(pos);
            finalEditText.setOnClickListener(onGroupClicked);
            setCreditCardImage(finalEditText, e);
            finalEditText.setSelection(0);
        }


        // In selection mode the tick container and edit button are visible while the checkbox
        // itself stays hidden. The box is checked only for the currently selected group.
        if (isInSelectionMode) {
            rl_tick.setVisibility(View.VISIBLE);
            tick.setVisibility(View.GONE);
            if (mCurrentSelection == pos) {
                tick.setChecked(true);
            }
            edit.setVisibility(View.VISIBLE);
        } else {
            rl_tick.setVisibility(View.GONE);
            tick.setVisibility(View.GONE);
        }
        // These listeners and tags are set in every mode, even when their views are hidden.
        rl_tick.setOnClickListener(onEditIconClicked);
        tick.setOnClickListener(onEditIconClicked);
        rl_tick.setTag(pos);
        tick.setTag(pos);
        edit.setTag(pos);
        edit.setOnClickListener(onEditIconClicked);

        List<String> datas = new ArrayList<String>();

        // set Logo

        Element childElement;
        // The logo uses the last child whose path ends in ".Type", because this loop does not stop
        // at the first match.
        if (imgLogo != null && e.getPathKey().contains("CreditCards.CreditCard")) {

            String type = null;
            for (int k = 0; k < e.getChildrenCount(); k++) {
                childElement = e.getChildElementAt(k);

                String pathKey = childElement.getPathKey();
                if (pathKey.endsWith(".Type")) {
                    type = tempProfileStore.getData(pathKey);
                }
            }

            ImageResourceLoader.setTinyImageResourceIdForCreditCardType(imgLogo, type, 0, 0, 2, 0);
            imgLogo.setVisibility(View.VISIBLE);

        } else if (imgLogo != null) {
            imgLogo.setVisibility(View.GONE);
        }

        // animatedText is the label text. It starts as the display name and each branch below may
        // replace it.
        String animatedText = e.getDisplayName();
        // Computed against the temporary store; it chooses between the "use your" and "add a"
        // prefixes in selection mode.
        boolean hasData = popArrayManager.hasData(tempProfileStore, e);
        if (mIsInCompleteFieldMode || mIsInFinalScreen) {
            if (e.isAddress()) {
                ExtensionDataObject extensionObject = groupElements.get(pos);
                // The label name comes from the element found at the extension object's namespace,
                // not from e itself.
                Element extentionElement = schema.getElement(extensionObject.getNamespace());
                mPlumbing.travelThroughElementHierarchy(e, datas);
                String fullGeneratedAddress = mPlumbing.convertStringListToString(datas);


                // A non-empty summary gives the choose_your_array label; an empty or null one
                // gives the text_hint_sdk prompt, both formatted with that name.
                if (fullGeneratedAddress != null && fullGeneratedAddress.length() > 0) {
                    animatedText = mActivity.getString(R.string.choose_your_array, extentionElement.getDisplayName());
                } else {
                    animatedText = mActivity
                            .getString(R.string.text_hint_sdk, extentionElement.getDisplayName());
                }

                // The change link is shown only on the approve screen, and only when an address
                // summary exists.
                if (fullGeneratedAddress != null && fullGeneratedAddress.length() > 0 && ll_change != null
                        && mIsInFinalScreen) {
                    ll_change.setVisibility(View.VISIBLE);
                }
                if (mIsInFinalScreen) {
                    finalEditText.setText(fullGeneratedAddress);
                    mPlumbing.setMaterialTextProperties((animatedText != null ? animatedText : e.getDisplayName()),
                            fullGeneratedAddress, finalEditText);
                    finalEditText.setSelection(0);
                } else if ((isInSelectionMode && fullGeneratedAddress == null)
                        || (fullGeneratedAddress != null && fullGeneratedAddress.trim().equals(""))) {
                    // In selection mode a null summary, or a whitespace-only summary in any mode,
                    // shows the enter_details prompt instead of an empty value.
                    txvSubHeader2.setText(mActivity.getString(R.string.enter_details));
                } else {
                    txvSubHeader2.setText(fullGeneratedAddress);
                }


                txtSubHeader1.setText(animatedText);
                return;
            }
        }

        // A field array that is not itself an array element, shown on the approve screen, follows
        // the same labelling as addresses but uses its own display name.
        if (mIsInFinalScreen && e.isFieldArray() && !e.isArrayElement()) {
            mPlumbing.travelThroughElementHierarchy(e, datas);
            String fullGeneratedAddress = mPlumbing.convertStringListToString(datas);
            animatedText = e.getDisplayName();

            if (fullGeneratedAddress != null && fullGeneratedAddress.length() > 0 && ll_change != null) {
                ll_change.setVisibility(View.VISIBLE);
            }

            if (fullGeneratedAddress != null && fullGeneratedAddress.length() > 0) {
                animatedText = mActivity.getString(R.string.choose_your_array, e.getDisplayName());
            }
            if (mIsInFinalScreen) {
                finalEditText.setText(fullGeneratedAddress);
                mPlumbing.setMaterialTextProperties((animatedText != null ? animatedText : e.getDisplayName()),
                        fullGeneratedAddress, finalEditText);
                finalEditText.setSelection(0);
            } else if ((isInSelectionMode && fullGeneratedAddress == null)
                    || (fullGeneratedAddress != null && fullGeneratedAddress.trim().equals(""))) {
                txvSubHeader2.setText(mActivity.getString(R.string.enter_details));
            } else {
                txvSubHeader2.setText(fullGeneratedAddress);
            }


            txtSubHeader1.setText(animatedText);
            return;
        }


        // In selection mode the address label gets the "use your" or "add a" prefix, joined
        // directly to the name; a field array also adds its 1-based position, for example "Home 1"
        // at position 0.
        if (isInSelectionMode && e.isAddress()) {
            if (e.isFieldArray()) {
                animatedText = (e.getDisplayName() + " " + (e.getPosition() + 1));
            } else {
                animatedText = e.getDisplayName();
            }
            txtSubHeader1.setText((hasData ? mActivity.getString(R.string.use_your)
                    : mActivity.getString(R.string.add_a)) + animatedText);
            mPlumbing.travelThroughElementHierarchy(e, datas);
        } else if (e.isFieldArray() && !e.isArrayElement()) {
            // extractIndex gives -1 when the path has no index, and then the plain display name is
            // used with no prefix.
            int index = PopArrayManager.extractIndex(e.getPathKey());
            if (index != -1) {
                animatedText = (e.getDisplayName() + " " + (e.getPosition() + 1));
                if (isInSelectionMode) {
                    animatedText = (hasData ? mActivity.getString(R.string.use_your)
                            : mActivity.getString(R.string.add_a))
                            + animatedText;
                }
            } else {
                animatedText = e.getDisplayName();
            }
            mPlumbing.travelThroughElementHierarchy(e, datas);
        } else if (e.isArrayElement()) {
            // For array elements only the first entry's values go into the summary.
            mPlumbing.travelThroughFirstArrayElement(e, datas);
        } else {
            mPlumbing.travelThroughElementHierarchy(e, datas);
        }
        // The collected values are joined into one summary string for display.
        String fullGeneratedAddress = mPlumbing.convertStringListToString(datas);


        // The approve screen writes the summary into the read-only field; other screens use the
        // txtvalue text view.
        if (mIsInFinalScreen) {
            finalEditText.setText(fullGeneratedAddress);
            mPlumbing.setMaterialTextProperties((animatedText != null ? animatedText : e.getDisplayName()),
                    fullGeneratedAddress, finalEditText);
            finalEditText.setSelection(0);
        } else if ((isInSelectionMode && fullGeneratedAddress == null)
                || (fullGeneratedAddress != null && fullGeneratedAddress.trim().equals(""))) {
            txvSubHeader2.setText(mActivity.getString(R.string.enter_details));
        } else {
            txvSubHeader2.setText(fullGeneratedAddress);
        }


        txtSubHeader1.setText(animatedText);
    }

    /**
     * Sets up the input field of a child row and chains its focus to the previous row
     *
     * @param groupViews   the inflated child row
     * @param e            the element shown in the row
     * @param previousView the row added before this one, if any
     * @param groupIndex   index of the group
     * @param childIndex   index of the child, -1 for a group level field
     */
    private void setSubTitle(View groupViews, Element e, View previousView, int groupIndex, int childIndex) {



        // The element type decides the keyboard type below and whether the field is edited inline
        // or through a picker.
        ElementType elementType = schema.getElementType(e);

        EditText txvSubHeader2 = (EditText) groupViews.findViewById(R.id.txtField2);


        RelativeLayout rlEdittextContainer2 = (RelativeLayout) groupViews
                .findViewById(R.id.relative_layout_sub_title);


        // In complete-field mode a group with children uses the txtField3 field and a 72 dp
        // container with a 5 dp left margin. The default txtField2 is hidden.
        if (mIsInCompleteFieldMode && getChildrenCount(groupIndex) > 0) {
            // Get a hold of the android textfield instead

            if (txvSubHeader2 != null) {
                txvSubHeader2.setVisibility(View.GONE);
            }

            txvSubHeader2 = (EditText) groupViews.findViewById(R.id.txtField3);
            txvSubHeader2.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) Utils.dp2px((mActivity.getResources()), 72));
            lps.setMargins((int) Utils.dp2px((mActivity.getResources()), 5), 0, 0, 0);
            rlEdittextContainer2.setLayoutParams(lps);
        }

        // The tag records whether this is a group-level field (child index -1) and its positions;
        // focus, click and moveToNextField all read it back.
        txvSubHeader2.setTag(new HelperElement(childIndex == -1, e, groupIndex, childIndex));
        txvSubHeader2.setOnFocusChangeListener(onFocusReceived);
        txvSubHeader2.addTextChangedListener(textValidation);

        // The whole row gets the same tag and click handler, so tapping outside the field still
        // opens a picker for non-inline elements.
        groupViews.setOnClickListener(onEditTextClicked);
        groupViews.setTag(new HelperElement(childIndex == -1, e, groupIndex, childIndex));


        if (elementType.type == ElementType.Type.NUMBER) {
            txvSubHeader2.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (elementType.type == ElementType.Type.EMAIL || e.isEmail()) {
            txvSubHeader2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            txvSubHeader2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        String valueToUse = tempProfileStore.getData(e.getPathKey());


        // Give each field its own id so focus can move from one field to the next
        count++;
        // Each field gets a fresh id, so the field built just before this one has id count - 1,
        // and that id is used to find it below.
        txvSubHeader2.setId(count);

        // The previous row is expected to hold a RelativeLayout as its first child. Its field is
        // found by the previous id, and is linked so that Next moves focus to this field.
        if (previousView instanceof LinearLayout) {
            LinearLayout layoutChild = (LinearLayout) previousView;
            RelativeLayout rllt = (RelativeLayout) layoutChild.getChildAt(0);
            EditText previousElement = ((EditText) rllt.findViewById(count - 1));

            if (previousElement != null) {
                previousElement.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                previousElement.setNextFocusDownId(count);
                previousElement.setNextFocusForwardId(count);
                previousElement.setNextFocusRightId(count);
            }


        }

        // Set the end of keyboard action for next and done
        if (getChildrenCount(groupIndex) == childIndex + 1) {
            // Is last call
            txvSubHeader2.setImeOptions(EditorInfo.IME_ACTION_DONE);
            txvSubHeader2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // With a listener, Done reports onDoneClicked. It then expands the next group
                    // and focuses its first field, or hides the keyboard after the last group, and
                    // consumes the action. Without a listener it returns false.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (fillrFormListListener != null) {
                            fillrFormListListener.onDoneClicked(null);
                            if (v.getTag() instanceof HelperElement) {
                                HelperElement helperElement = (HelperElement) v.getTag();
                                if (helperElement != null) {
                                    int groupIndex = helperElement.getGroupPos();
                                    // Moving to the next group uses the row stored in
                                    // allTitleViews for groupIndex + 1.
                                    if ((groupIndex + 1) < groupElements.size()) {
                                        View nextView = allTitleViews.get(groupIndex + 1);
                                        expandAndOpenKeyboard(groupIndex + 1, nextView);
                                    } else {
                                        // Last, so we get keyboard to hide
                                        // itself
                                        Utils.hideKeyboard(mActivity);
                                    }
                                }
                            } else {
                                // Last, so we get keyboard to hide itself
                                Utils.hideKeyboard(mActivity);
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // If there is no textField editInput type we prevent input from softkeyboard and use popup dialog.
        if (!ElementType.isInlineEditingField(elementType)) {
            // Non-inline fields block the soft keyboard and open the picker dialog on tap. This
            // setting replaces the input type chosen above.
            txvSubHeader2.setInputType(InputType.TYPE_NULL);
            txvSubHeader2.setOnClickListener(onEditTextClicked);
        }

        // Called last, so the stored value and field properties are applied after the input type
        // is final.
        mPlumbing.setInputFieldProperties(e, txvSubHeader2, valueToUse);
    }

    /**
     * Click handler for input rows and non-inline fields. Inline text fields are ignored; other
     * elements go to onClick, which opens the picker.
     */
    View.OnClickListener onEditTextClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof HelperElement) {
                HelperElement helperElement = (HelperElement) v.getTag();
                Element childElement = (helperElement != null ? helperElement.getElement() : null);


                // if want popup dialog, pull up dialog
                if (childElement == null || ElementType.isInlineEditingField(schema.getElementType(childElement))) {
                    // Do nothing as its an inline text field
                } else {
                    // Popup picker dialog fragment
                    DataAdapter.this.onClick(v);
                }
            }
        }
    };
    /**
     * Tracks the field being edited. On focus loss it saves the text; on focus gain it prepares
     * the field for input.
     */
    View.OnFocusChangeListener onFocusReceived = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Every focus change, gained or lost, is reported to the listener, even for views
            // without a HelperElement tag.
            if (fillrFormListListener != null) {
                fillrFormListListener.userEditingField(hasFocus);
            }
            // The focused view becomes the current field before the tag checks, so onClick and
            // moveToNextField act on it.
            currentEditingTextView = (EditText) v;
            if (v instanceof EditText && v.getTag() instanceof HelperElement) {
                EditText validateField = (EditText) v;
                maskValue(validateField, null, null);

                EditText editText = ((EditText) v);
                HelperElement helperElement = ((HelperElement) editText.getTag());
                String path = helperElement.getElement().getPathKey();
                String value = editText.getText().toString();

                if (editText instanceof MaterialEditText) {
                    // this applies the selection as well as the assigned
                    // label.
                    setFloatingText((MaterialEditText) editText, value);
                }
                // The element object keeps the text shown at this focus change.
                helperElement.getElement().setElementValue(value);

                final String englishHint = helperElement.getElement().getDisplayName();

                if (v instanceof MaterialEditText) {
                    MaterialEditText medt = (MaterialEditText) v;
                    medt.setFloatingLabelText(englishHint);
                }

                // On focus loss the text is written to the temporary store and to the persisted
                // store, which is saved at once. Non-recursive types are skipped here, and their
                // values are stored through moveToNextField instead.
                if (!hasFocus) {
                    if (!helperElement.getElement().isNonRecursiveType()) {
                        tempProfileStore.setData(path, value, true);
                        // this will set the profile store
                        profileStore.setData(path, value);
                        profileStore.store();
                    }
                    // This is to enable/disable the title value against the
                    // button appropriately
                    if (fillrFormListListener != null) {
                        // The listener is told after saving, so it sees the new value when
                        // updating the title and button.
                        fillrFormListListener.onFocusChanged();
                    }

                    if (path != null) {
                        // Each focus loss on a field with a path sends an analytics event carrying
                        // that path.
                        FillrGAAnalyticsHelper.sendTrackingInfo(
                                mHostingFragment.getActivity(),
                                "Profile Details View",
                                "FILLEXT_PROFILE",
                                "EDIT",
                                path);
                    }
                } else {
                    // A field that is not edited inline opens its picker when
                    // it gains focus
                    if (!ElementType.isInlineEditingField(schema.getElementType(helperElement.getElement()))
                            && mHostingFragment instanceof FillrBSDKBaseFragment
                            && mHostingFragment.isVisible()
                            && mHostingFragment.getCurrentFragment().getTag()
                            .equals(mHostingFragment.getTag())) {
                        // A non-inline field opens its picker on focus, but only when the host
                        // fragment is visible and is its own current fragment by tag.
                        onClick(v);
                    }

                    // The stored value, not the displayed text, is what the field shows while it
                    // is being edited.
                    String originalValue = tempProfileStore.getData(helperElement.getElement().getPathKey());



                    // A max length of -1 means no limit. Otherwise a length filter replaces any
                    // earlier filters, and a longer stored value is cut. Example: max 4 turns
                    // "123456" into "1234".
                    if (helperElement.getElement().getMaxLength() != -1) {
                        InputFilter[] filters = new InputFilter[1];
                        filters[0] = new InputFilter.LengthFilter(helperElement.getElement().getMaxLength());
                        ((EditText) v).setFilters(filters);

                        if (originalValue != null) {
                            if (originalValue.length() > helperElement.getElement().getMaxLength()) {
                                originalValue = originalValue.substring(0, helperElement.getElement().getMaxLength());
                            }
                        }


                    }

                    // For elements whose masking value is not -99, the field text is replaced with
                    // the stored value, cut to the max length if needed.
                    if (value != null && helperElement.getElement().getMaskingValue() != -99) {
                        String pathKey = helperElement.getElement().getPathKey();
                        // Paths starting with "Password" switch to password input. Setting a
                        // password input type changes the typeface to monospace, so the font is
                        // applied again.
                        if (pathKey.startsWith("Password")) {

                            ((EditText) v).setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                            FontUtility fUtil = FontUtility.getInstance();
                            fUtil.setCustomFont(mActivity, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, (EditText) v);

                        }


                        ((EditText) v).setText(originalValue);
                    }
                }
            }
        }

    };

    /**
     * Does nothing unless a value is given and the element's masking value is not -99. In that
     * case the field becomes non-editable and shows the masked form. helperElement is read only
     * after that check.
     */
    private void maskValue(EditText editText, String originalValue, HelperElement helperElement) {
        // Masks the value according to the element's masking setting
        if (originalValue != null && helperElement.getElement().getMaskingValue() != -99) {
            editText.setInputType(InputType.TYPE_NULL);
            String maskedTxt = net.nordedex.helper.Utils.maskValuesIfNecessary(originalValue, helperElement
                    .getElement().getMaskingValue());
            editText.setText(maskedTxt);
        }
    }

    /**
     * The floating label is pinned only when the value has non-whitespace text. Example: "  " or
     * null leaves it unpinned.
     */
    private void setFloatingText(MaterialEditText editText, String value) {
        boolean hasText = (value != null ? value.trim().length() > 0 : false);
        if (hasText) {
            editText.setFloatingLabelAlwaysShown(true);
        } else {
            editText.setFloatingLabelAlwaysShown(false);
        }
    }

    /**
     * Packs the element, an optional second element, the type and the current value into the
     * dialog arguments under fixed keys. The value may be null when nothing is stored yet.
     */
    private InputFragmentDialog getInputDialog(Element e, Element e2, ElementType elementType, String profileValue) {
        InputFragmentDialog frag = new InputFragmentDialog();
        Bundle args = new Bundle();
        args.putSerializable("element", e);
        if (e2 != null) {
            args.putSerializable("elementlist", e2);
        }
        args.putSerializable("elementtype", elementType);
        args.putString("elementvalue", profileValue);
        frag.setArguments(args);

        return frag;
    }

    private AddressSelectionDialog getAddressSelectionDialog(Element e) {
        return AddressSelectionDialog.newInstance(e);
    }

    /**
     * Records the tapped field and its element so that moveToNextField can write the dialog result
     * back into it. Views without a HelperElement tag are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof HelperElement) {
            if (v instanceof EditText) {
                currentEditingTextView = (EditText) v;
            }

            currentElement = (HelperElement) v.getTag();
            Element e = currentElement.getElement();
            launchPicker(e);
        }
    }

    /**
     * Opens the input dialog for a non-inline element, seeded with the value from the temporary
     * store. shouldMoveNext is set so that the dialog result moves focus onward. Inline elements
     * do nothing.
     */
    private void launchPicker(Element e) {

        try {

            // This will pick up the value from the tempstore, so it might not
            // be translated.
            String profileValue = tempProfileStore.getData(e.getPathKey());


            ElementType elementType = null;
            elementType = schema.getElementType(e);
            // If it is an inline-edit text field, we should just ignore the
            // msg since it should be an inline editing field
            if (ElementType.isInlineEditingField(elementType)) {
                // Do nothing
            } else {

                shouldMoveNext = true;
                // A new dialog is created only when none exists or the previous one is no longer
                // visible, so two pickers are never shown together.
                if (frag == null) {
                    // Set the initial value of the text field
                    frag = getInputDialog(e, null, elementType, profileValue);
                    if (isHostVisible()) {
                        frag.setTargetFragment(mHostingFragment, refreshCode);
                        frag.show(mHostingFragment.getFragmentManager(), "inputdialog");
                    }

                } else if (frag != null && !frag.isVisible()) {
                    // Set the initial value of the text field
                    frag = getInputDialog(e, null, elementType, profileValue);
                    if (isHostVisible()) {
                        frag.setTargetFragment(mHostingFragment, refreshCode);
                        frag.show(mHostingFragment.getFragmentManager(), "inputdialog");
                    }

                }
            }
        } catch (IllegalStateException e2) {
            // show throws IllegalStateException when the fragment manager cannot commit, for
            // example after state is saved. The picker is then skipped and the error is logged.
            Log.e(DataAdapter.class.getSimpleName(), "Could not show picker" + e2.getMessage());
        }
    }

    /**
     * Dialogs are shown only while a dialog exists and the host fragment is both added and
     * visible.
     */
    private boolean isHostVisible() {
        return (frag != null && mHostingFragment != null && mHostingFragment.isVisible() && mHostingFragment.isAdded());
    }

    /**
     * Requires inflateGroupAndChildElements to have set groupElements.
     */
    public int getGroupCount() {
        return groupElements.size();
    }

    /*
     * This will get the current Children count for the selected array
     */
    public int getChildrenCount(int groupPosition) {

        // The count comes from the schema element's children, not from the rows currently on
        // screen, so collapsed groups still report their full count.
        Element selectedElement = groupElements.get(groupPosition).getElement();
        return selectedElement.getChildrenCount();
    }

    /**
     * Gets the appropriate child textfield, gives it focus, and assigns the help ui
     *
     * @param v the row containing the next field
     */
    private void processNextFieldView(View v) {


        EditText childtxtView = null;
        if (v instanceof LinearLayout) {
            // Iterate over the children, jumping into deeper levels until you
            // see the appropriate viewgroup.
            LinearLayout currentView = ((LinearLayout) v);
            // Scans the row's direct children, searching deeper with findChildEditView. The first
            // tagged field found ends the scan. Only an inline field then gets focus, the keyboard
            // and becomes current; a picker field gets nothing.
            for (int i = 0; i < currentView.getChildCount(); i++) {
                View innerview = currentView.getChildAt(i);
                if (innerview instanceof EditText) {
                    childtxtView = ((EditText) innerview);
                } else {
                    childtxtView = findChildEditView(innerview);
                }

                if (childtxtView != null && childtxtView.getTag() instanceof HelperElement) {
                    // Get the element for comparison
                    HelperElement helperView = (HelperElement) childtxtView.getTag();
                    Element iteratedElement = helperView.getElement();
                    ElementType type = schema.getElementType(iteratedElement);
                    if (ElementType.isInlineEditingField(type)) {
                        childtxtView.requestFocus();
                        GeneralUtilities.showKeybard(mActivity, childtxtView);
                        currentElement = helperView;
                        currentEditingTextView = childtxtView;
                        mPlumbing.setInputFieldProperties(currentElement.getElement(), currentEditingTextView, null);
                        shouldMoveNext = true;
                    }
                    break;
                }
            }
        }

    }

    /**
     * Returns the first edittext found in the given view hierarchy
     *
     * @param v the view to search
     * @return the edittext, or null if none was found
     */
    private EditText findChildEditView(View v) {
        EditText childView = null;
        if (v instanceof ViewGroup) {
            // Iterate over the children, jumping into deeper levels until you
            // see the appropriate viewgroup.
            ViewGroup currentView = ((ViewGroup) v);
            for (int i = 0; i < currentView.getChildCount(); i++) {
                View innerview = currentView.getChildAt(i);
                // In complete-field mode MaterialEditText views are skipped, so the plain
                // txtField3 is found instead. The search is depth-first and returns the first
                // match.
                if (mIsInCompleteFieldMode && innerview instanceof MaterialEditText) {
                    // do nothing
                } else if (innerview instanceof EditText) {
                    // Return the edit view specifically, irregardless of level.
                    return (EditText) innerview;
                } else if (innerview instanceof ViewGroup) {
                    childView = findChildEditView(innerview);
                    if (childView != null) {
                        return childView;
                    }
                }
            }
        }
        return childView;
    }

    private String formatCurrentEditingField(String passedValue) {
        if (currentElement == null || currentElement.getElement() == null) {
            return passedValue;
        }

        // Non-recursive types are converted to a locale date string for display; other values are
        // returned unchanged.
        if (currentElement.getElement().isNonRecursiveType()) {
            return CalendarConverter.getLocaleFormattedDate(passedValue, schema.getElementType(currentElement
                    .getElement()), mActivity);
        }
        return passedValue;
    }


    /**
     * Receives a picker result for path. It stores the value unless the element is a non-recursive
     * type, shows it in the current field, then moves focus to the next field when shouldMoveNext
     * is set. currentElement must be set whenever a current field exists.
     */
    public void moveToNextField(String profileValue, String path) {


        if (currentEditingTextView != null) {

            if (!currentElement.getElement().isNonRecursiveType()) {
                tempProfileStore.setData(path, profileValue, true);
            }
            // The value is formatted only for display, after the raw value has been stored.
            profileValue = formatCurrentEditingField(profileValue);
            currentEditingTextView.setText(profileValue);
            // Show the card image for credit card fields
            Element pathElement = schema.getElement(path);
            if (pathElement != null && pathElement.isCreditcard()) {
                // A clone with the concrete path is used, so setCreditCardImage reads the type for
                // this entry and the schema element stays unchanged.
                Element cardElement = pathElement.clone();
                cardElement.setPath(path);
                setCreditCardImage(currentEditingTextView, cardElement);
            }
        }

        if (shouldMoveNext && currentElement != null) {
            currentElement.getElement().setElementValue(profileValue);
            // If Group level
            if (currentElement.isGroupField() && ((currentElement.getGroupPos() + 1) < getGroupCount())) {
                View titleGroupView = allTitleViews.get(currentElement.getGroupPos() + 1);
                processNextFieldView(titleGroupView);
            } else if (!currentElement.isGroupField()
                    && ((currentElement.getChildPos() + 1) < getChildrenCount(currentElement.getGroupPos()))) {
                // Fill in the next child item
                int currentChild = currentElement.getChildPos();
                // For a child field the next child's row comes from allChildViews. Example: child
                // 1 of 3 moves to child 2, and child 2 of 3 ends the chain. The group must have
                // been expanded so that its map exists.
                HashMap<Integer, View> mapping = allChildViews.get(currentElement.getGroupPos());
                processNextFieldView(mapping.get(currentChild + 1));
            } else {
                // do nothing as we have reached the end
                currentElement = null;
            }
        }



    }


    public void setIsInSelectionMode(boolean flag) {
        this.isInSelectionMode = flag;
    }


    public void setIsInCompleteFieldMode(boolean flag) {
        this.mIsInCompleteFieldMode = flag;
    }


    public void setRequiredCount(int count) {
        this.requiredCount = count;
    }

    private void updateClickedView() {

        // Nothing changes when the selected row has not been built yet.
        View cvSelected = allTitleViews.get(mCurrentSelection);
        if (cvSelected != null) { // due to loading time sometimes it's
            // Null.
            CheckBox titleChkBox = (CheckBox) cvSelected.findViewById(R.id.com_quatalor_id_tick_img);
            if (titleChkBox != null) {
                titleChkBox.setChecked(true);
            }

            View cvNotSelected = null;
            // Walks indices 0 to size minus 1, which relies on allTitleViews having one entry for
            // each index, and unchecks every box except the selected one.
            for (int i = 0; i < allTitleViews.size(); i++) {
                cvNotSelected = allTitleViews.get(i);
                CheckBox titleChkBox2 = (CheckBox) cvNotSelected.findViewById(R.id.com_quatalor_id_tick_img);
                if (titleChkBox2 != null && (i != mCurrentSelection)) {
                    titleChkBox2.setChecked(false);
                }
            }
        }
    }

    /**
     * Returns null when the selection index is beyond the list.
     */
    public ExtensionDataObject getCurrentSelection() {
        if (mCurrentSelection < groupElements.size()) {
            return groupElements.get(mCurrentSelection);
        }
        return null;

    }

    public ExtensionDataObject getLastChild() {
        if (groupElements != null && groupElements.size() > 0) {
            return groupElements.get(groupElements.size() - 1);
        }
        return null;
    }

    public int getCurrentSelectedIndex() {
        return mCurrentSelection;
    }

    /**
     * Rebuilds every row while keeping the selected group, by passing its object back as the
     * initial selection.
     */
    private void refreshViews() {
        ExtensionDataObject tempObject = (groupElements.size() > mCurrentSelection ? groupElements
                .get(mCurrentSelection) : null);
        inflateGroupAndChildElements(groupElements, tempObject, parentContainer);

    }

    public void setIsInApproveScreen(boolean flag) {
        this.mIsInFinalScreen = flag;
    }

    /**
     * Expands the group with the highest index and focuses its first field.
     */
    public void expandLastArrayGroup() {
        if (allTitleViews.size() > 0) {
            int lastElement = allTitleViews.size() - 1;
            expandAndOpenKeyboard(lastElement, allTitleViews.get(lastElement));
        }

    }

    /**
     * Toggles the group open, then focuses the first child field and shows the keyboard. The child
     * row must be a LinearLayout holding one RelativeLayout with more than two children: index 2
     * is the field in complete-field mode, index 1 otherwise.
     */
    private void expandAndOpenKeyboard(int index, View nextView) {
        expandTitleAndAddViews(nextView);

        HashMap<Integer, View> childViewMap = allChildViews.get(index);
        if (childViewMap != null && childViewMap.size() > 0) {

            // get the child view and assign focus to it.
            View tempChildView = childViewMap.get(0);
            if (tempChildView != null) {

                // get the actual edittext
                LinearLayout childExtenderView = (LinearLayout) tempChildView;

                if (childExtenderView.getChildCount() == 1
                        && childExtenderView.getChildAt(0) instanceof RelativeLayout) {

                    RelativeLayout rlEdittextContainer = (RelativeLayout) childExtenderView.getChildAt(0);


                    if (rlEdittextContainer != null && rlEdittextContainer.getChildCount() > 2
                            && rlEdittextContainer.getChildAt(1) instanceof EditText) {

                        EditText tempEditfield = null;
                        if (mIsInCompleteFieldMode) {
                            tempEditfield = (EditText) rlEdittextContainer.getChildAt(2);
                        } else {
                            tempEditfield = (EditText) rlEdittextContainer.getChildAt(1);
                        }
                        if (tempEditfield != null) {
                            tempEditfield.requestFocus();
                            GeneralUtilities.showKeybard(mActivity, tempEditfield);
                        }
                    }
                }
            }
        } else if (mIsInCompleteFieldMode) {
            LinearLayout childExtenderView = (LinearLayout) allTitleViews.get(index);

            if (childExtenderView.getChildCount() == 1
                    && childExtenderView.getChildAt(0) instanceof RelativeLayout) {

                RelativeLayout rlEdittextContainer = (RelativeLayout) childExtenderView.getChildAt(0);


                if (rlEdittextContainer != null && rlEdittextContainer.getChildCount() > 2
                        && rlEdittextContainer.getChildAt(1) instanceof MaterialEditText) {

                    EditText tempEditfield = null;

                    tempEditfield = (MaterialEditText) rlEdittextContainer.getChildAt(1);

                    if (tempEditfield != null) {
                        tempEditfield.requestFocus();
                        GeneralUtilities.showKeybard(mActivity, tempEditfield);
                    }
                }
            }
        }
    }

    /**
     * Expands the group whose element path equals the given path.
     *
     * @param elementPath the element path to look for
     */
    public void expandUsingElementPath(String elementPath) {
        expandUsingElementPath(elementPath, false);

    }

    /**
     * Selects, checks and expands the first group whose path key equals elementPath exactly, then
     * focuses its first field. mShouldExpand is set first so that an address group opens its
     * fields instead of the dialog.
     */
    public void expandUsingElementPath(String elementPath, boolean includePartialMatch) {
        // Set the flag to expand so that expandTitleAndAddViews skips the
        // address selection dialog
        mShouldExpand = true;
        for (int i = 0; i < groupElements.size(); i++) {
            ExtensionDataObject temp = groupElements.get(i);
            if (elementPath != null && elementPath.equals(temp.getElement().getPathKey())) {
                View v = allTitleViews.get(i);
                int indexClicked = i;

                // Set selection
                mCurrentSelection = indexClicked;
                updateClickedView();

                expandAndOpenKeyboard(indexClicked, v);
                break;
            }
        }
    }

    /**
     * Saves the text of the current field while it still has focus. Only a tagged MaterialEditText
     * counts, and non-recursive types are skipped. Unlike focus loss, this writes to the temporary
     * store only.
     */
    public void storeCurrentElementData() {

        View focusedEditText = currentEditingTextView;

        if (focusedEditText instanceof MaterialEditText) {
            if (focusedEditText.getTag() instanceof HelperElement) {
                EditText editText = ((EditText) focusedEditText);
                HelperElement helperElement = ((HelperElement) editText.getTag());

                // ignore metadata fields

                if (!helperElement.getElement().isNonRecursiveType()) {
                    String value = editText.getText().toString();
                    String path = helperElement.getElement().getPathKey();
                    helperElement.getElement().setElementValue(value);

                    tempProfileStore.setData(path, value, true);
                }




            }
        }


    }

}
