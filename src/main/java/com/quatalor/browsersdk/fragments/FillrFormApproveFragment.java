/*
 * Runs the approve screen of a form fill: it asks the hosting FillrBSDKProfileDataApproveActivity
 * for the page's fields, turns them into cloned schema elements, lets the user pick array entries
 * and edit values, then returns a JSON payload as the activity's result. Control runs from
 * startDownloadFields to onFieldsReceived on the UI thread, then to startProcess, which groups the
 * fields and calls initDataAndArraySelection. showArraySelection pre-selects entries, and
 * showProcessedElements merges processedElementMap into sortedList for the DataAdapter.
 * startProcess needs the state onFieldsReceived sets, so an earlier call only sets readyToProcess.
 * Filling runs through showFillPrompt, an optional empty fields dialog, then fillForm.
 */
package com.quatalor.browsersdk.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.adapters.DataAdapter;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.FillrFormApproveScreenAnalytics;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.embedded.browsersdk.FEAnimations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FieldsRequestedListener so the activity can hand over the mapped fields through
 * onFieldsReceived. setRetainInstance keeps one instance across configuration changes, and with it
 * processedElementMap, sortedList and the selections, while onCreateView rebinds the views each
 * time.
 */
public class FillrFormApproveFragment extends FillrBSDKBaseFragment implements
        FillrBSDKProfileDataApproveActivity.FieldsRequestedListener {

    public static final String TAG = "fillrApproveTag";

    /**
     * True once startProcess finds at least one processed element. When it is false after
     * processing, the no-form dialog appears, either at the end of initDataAndArraySelection or
     * when the help dialog is dismissed.
     */
    private boolean hasFields = false;
    /**
     * Only movePrevious changes this value. It starts at 0, so the first call already takes it
     * below zero.
     */
    private int currentPos = 0;
    /**
     * Set from the fragment arguments, or by startProcess when it runs before any fields have
     * arrived; onFieldsReceived starts processing only when this is true.
     */
    private boolean readyToProcess = false;
    /**
     * Lets the help dialog's dismiss listener show the no-form dialog only after processing has
     * finished.
     */
    private boolean hasProcessedFields = false;
    /**
     * Set before the first-time help dialog is posted and cleared when it is dismissed; while it
     * is set, initDataAndArraySelection leaves the no-form dialog to the dismiss listener.
     */
    private boolean isHelpDialogShow = false;
    /**
     * Makes showProcessedElements sort sortedList on its first run only, so later merges keep rows
     * where they already are.
     */
    private boolean sortWithEmptyFields = true;

    /**
     * Created in initDataAndArraySelection. It inflates rows into parentContainer, and its field
     * edits come back to onActivityResult with request code FILLR_REQUEST_CODE + 1.
     */
    private DataAdapter viewCreator = null;
    /**
     * Assigned in iterateThroughElements and writeDataToProfileStore. It holds the values edited
     * on this screen, apart from the saved profileStore.
     */
    private TempProfileStore tempProfileStore = null;
    private FillrFormApproveScreenAnalytics mAnalytics = null;
    private JSONObject payload = null;
    private Schema schema = null;
    private PopArrayManager manager = null;
    private ProfileStore profileStore = null;

    private TextView keystrokeCountTextView = null;
    private LinearLayout parentContainer = null;

    protected View progressBar = null;
    /**
     * Schema key to form value, as received in onFieldsReceived; while it is null, startProcess
     * only sets readyToProcess.
     */
    private HashMap<String, String> fieldsWithData = null;
    /**
     * Passed to FillrMappings.getErrorMessage to build the message of the no-form dialog.
     */
    private ArrayList<String> mappingErrors = null;
    /**
     * Insertion-ordered map from key to element that decides what the screen lists and what
     * createPayLoad reads; group keys replace their member fields here.
     */
    private LinkedHashMap<String, Element> processedElementMap = null;
    /**
     * Group key to the number of rows the form needs, so indexes 0 and 2 give 3, and an address
     * key gets 1. showArraySelection removes every group it pre-selects or finds empty.
     */
    private HashMap<String, Integer> arrayGroupRequired = null;
    /**
     * Filled by createPayLoad in showFillPrompt with the elements that have no data.
     */
    private HashMap<String, Element> emptyFields = null;
    /**
     * Filled by createPayLoad in showFillPrompt; storeHistoryObject later adds the domain to it.
     */
    private Map<String,String> allMappedVals = null;

    /**
     * Field key to group key, replaced as a whole by groupArrayElements on each processing run.
     */
    private HashMap<String, String> formToGroupMapping = new HashMap<>();
    /**
     * The latest array selection, taken from the array selection fragment or from an activity
     * result, and passed back to that fragment when editing starts again.
     */
    private HashMap<String, ExtensionDataObject> selectedEntries = new HashMap<>();
    /**
     * Addresses that getPreSelectedAddress picked because the domain had no stored choice; they
     * are handed to FillrIncompleteFieldsFragment from the empty fields dialog.
     */
    private HashMap<String, ExtensionDataObject> preSelectedEmptyFields = new HashMap<>();

    /**
     * Base of three request codes handled in onActivityResult: 65000 returns array selections,
     * 65001 returns a field edit from the DataAdapter, and 65002 asks for the list to be redrawn.
     */
    public static final int FILLR_REQUEST_CODE = 65000;
    /**
     * Rows given to the DataAdapter. Each showProcessedElements call updates this list instead of
     * rebuilding it, and it is also passed to the array selection fragment.
     */
    private ArrayList<ExtensionDataObject> sortedList = null;

    /**
     * Set on the DataAdapter in initDataAndArraySelection; only focus changes, array taps and Done
     * have an effect here.
     */
    FillrFormListListener onListChangeListeners = new FillrFormListListener() {

        @Override
        public void userEditingField(boolean isEditing) {
        }

        @Override
        public void onFocusChanged() {
            // A value may change when focus leaves a field, so the total is rebuilt from the temp
            // profile.
            recalcuateKeystrokeCount();
        }

        @Override
        public void onArrayClicked(ExtensionDataObject dataObj) {
            startEditElement(dataObj);
        }

        @Override
        public void onArraySelected() {
        }

        @Override
        public void onDoneClicked(ExtensionDataObject entry) {
            GeneralUtilities.hideKeyboard(getActivity());
        }

        @Override
        public void onTitleLongPress(ExtensionDataObject entry) {
        }

    };

    /**
     * onCreateView looks up the progress bar through this public method rather than the id itself,
     * so an override changes which view shows while fields load.
     */
    public int getProgressBarIndicator() {
        return R.id.progress_bar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.com_quatalor_form_approve_fragment2, container, false);
        parentContainer = (LinearLayout)parentView.findViewById(R.id.main_container);
        progressBar = parentView.findViewById(getProgressBarIndicator());
        keystrokeCountTextView = (TextView) parentView.findViewById(R.id.keystroke_count);

        // The caller decides through this argument whether fields are processed as soon as they
        // arrive; with no bundle, readyToProcess keeps its current value.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            readyToProcess = bundle.getBoolean("com.quatalor.startfillrprocess");
        }

        // Keeps this instance across configuration changes, so the processed maps and selections
        // survive; onCreateView still runs again and rebinds the view fields.
        setRetainInstance(true);
        return parentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();

        mAnalytics = new FillrFormApproveScreenAnalytics(getActivity());
        sdkActivity.sendAnalyticsEvent(FillrFormApproveScreenAnalytics.initScreen, mAnalytics);
        // Starts the request whose answer arrives in onFieldsReceived and, when readyToProcess is
        // set, leads on to startProcess.
        startDownloadFields();
    }

    /**
     * Posts the tour dialog 500 ms later. The runnable returns early if the activity is gone or
     * inactive by then. On dismiss it clears isHelpDialogShow and, when processing found no
     * fields, shows the no-form dialog that initDataAndArraySelection skipped while the help
     * dialog was pending.
     */
    public void showHelpDialog() {
        Runnable r = new Runnable() {
            @Override
            public void run() {

                FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
                if (sdkActivity != null) {
                    if (!sdkActivity.isActive()) {
                        return;
                    }
                    sdkActivity.showTourDialog(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            isHelpDialogShow = false;
                            // Both flags are needed, because hasFields is also false before
                            // processing has run at all.
                            if (!hasFields && hasProcessedFields) {
                                FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
                                if (sdkActivity != null) {
                                    if (!sdkActivity.isActive()) {
                                        return;
                                    }
                                    String msg = FillrMappings.getErrorMessage(mappingErrors, getActivity());
                                    DialogUtil.showGenericDialog(
                                            getActivity(),
                                            sdkActivity.getString(R.string.field_detection_error_title),
                                            msg,
                                            sdkActivity.getString(R.string.no_form_detected_btn_text),
                                            onNoFieldsDetectedClicked);
                                }


                            }
                        }
                    });
                }
            }
        };

        // Handler() binds to the calling thread's looper, so this method must be called from a
        // thread that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(r, 500);
    }

    /**
     * Receives key-to-value fields and mapping errors and does its work on the UI thread. If the
     * activity is missing or inactive, nothing is stored and processing never starts from here.
     */
    @Override
    public void onFieldsReceived(HashMap<String, String> fieldsWithData, ArrayList<String> errors) {
        final FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        if (sdkActivity != null) {
            if (!sdkActivity.isActive()) {
                return;
            }

            sdkActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // schema, profileStore and manager are assigned only in this callback, so
                    // startProcess and every later step depend on it having run.
                    schema = Schema_.getInstance_(getActivity());
                    profileStore = ProfileStore_.getInstance_(getActivity());
                    manager = new PopArrayManager(profileStore);

                    FillrFormApproveFragment.this.fieldsWithData = fieldsWithData;
                    mappingErrors = errors;

                    if (readyToProcess) {
                        startProcess();
                    }
                }
            });

        }
    }

    /**
     * Builds processedElementMap from fieldsWithData. It clones a schema element for each known
     * key and gives it the form value, then groups fields under non-recursive parents, clears
     * children, gathers array and address groups, and swaps address entries for fresh schema
     * clones. Keys the schema lacks are dropped. If no fields have arrived yet, it only sets
     * readyToProcess so onFieldsReceived calls it later.
     */
    public void startProcess() {
        GeneralUtilities.hideKeyboard(getActivity());

        if (fieldsWithData == null) {
            readyToProcess = true;
        }

        if (fieldsWithData != null) {
            // A new map on every run, so calling startProcess again discards earlier grouping and
            // selections held in it.
            processedElementMap = new LinkedHashMap<>();

            for (Map.Entry<String, String> entry : fieldsWithData.entrySet()) {
                Element e = schema.getElement(entry.getKey());
                if (e != null) {
                    // The value is set on a clone, not on the element the schema returned.
                    e = e.clone();
                    e.setElementValue(entry.getValue());
                    processedElementMap.put(entry.getKey(), e);
                }
            }

            //grab the parent elements for all children and group them as children
            transferFieldsToExpandable(processedElementMap, false);

            //clear the child elements of every element
            removeChildrenElements(processedElementMap);

            //Grab all array elements, find the amount of elements we have as well as the largest indexes. Move this metadata into arrayGroupRequired
            processArrayElements(processedElementMap);

            //Remove encapsulated elements for the address. These were necessary for the array representation, but we don't want them for UI
            ArrayList<String> removedAddreses = new ArrayList<>();
            // Keys are collected first and changed afterwards, because removing entries from
            // processedElementMap while iterating it would fail with a
            // ConcurrentModificationException.
            for (Map.Entry<String, Element> entry : processedElementMap.entrySet()) {
                if (entry.getKey().contains("AddressDetails")) {
                    removedAddreses.add(entry.getKey());
                }
            }

            for (String pathKey : removedAddreses) {
                processedElementMap.remove(pathKey);
                // The replacement is the schema element for the same key, cloned without the form
                // values; a key the schema lacks is simply dropped. Removing and putting again
                // also moves the key to the end of the insertion order.
                Element fillrLabel = schema.getElement(pathKey);
                if (fillrLabel != null) {
                    fillrLabel = fillrLabel.clone();
                    processedElementMap.put(pathKey, fillrLabel);
                }
            }

            // An empty map here leads to the no-form dialog, which offers only cancelling.
            hasFields = processedElementMap.size() > 0;
            initDataAndArraySelection();
        }
    }



    /**
     * Enables the activity's buttons, hides the progress bar, creates the DataAdapter and shows
     * the array selection, all skipped when the activity is gone; hasProcessedFields and
     * showFillrFormApproveFragment run either way. The no-form dialog is shown here only when no
     * help dialog is pending; otherwise the help dialog's dismiss listener shows it.
     */
    private void initDataAndArraySelection() {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        if (sdkActivity != null) {

            sdkActivity.getCancelButton().setEnabled(true);
            sdkActivity.getNextButton().setEnabled(true);
            sdkActivity.getFillButton().setEnabled(true);

            progressBar.setVisibility(View.GONE);
            // Counting before showArraySelection also assigns tempProfileStore through
            // iterateThroughElements whenever a leaf is reached, and the sorter in
            // showProcessedElements receives that store.
            recalcuateKeystrokeCount();

            // FILLR_REQUEST_CODE + 1 is the code onActivityResult treats as a value edited through
            // the adapter.
            viewCreator = new DataAdapter(getActivity(), this, FILLR_REQUEST_CODE + 1);
            viewCreator.setIsInApproveScreen(true);
            viewCreator.setFillrFormListListener(onListChangeListeners);
            showArraySelection();
        }

        hasProcessedFields = true;
        FillrBSDKProfileDataApproveActivity sdkActivity2 = getSDKProfileActivity();
        if (sdkActivity2 != null) {
            sdkActivity2.showFillrFormApproveFragment();
        }

        if (!hasFields && sdkActivity != null && !isHelpDialogShow) {
            String msg = FillrMappings.getErrorMessage(mappingErrors, getActivity());
            DialogUtil.showGenericDialog(
                    getActivity(),
                    sdkActivity.getString(R.string.field_detection_error_title),
                    msg,
                    sdkActivity.getString(R.string.no_form_detected_btn_text),
                    onNoFieldsDetectedClicked
            );
        }
    }

    /**
     * Asks the activity for the mapped fields with this fragment as listener, then shows the
     * progress bar. The bar is animated only when it is a LinearLayout. The activity is used
     * without a null check, so the fragment must be attached.
     */
    public void startDownloadFields() {
        FillrBSDKProfileDataApproveActivity holderActivity = getSDKProfileActivity();
        holderActivity.getMappedFieds(FillrFormApproveFragment.this);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            if (progressBar instanceof LinearLayout) {
                new FEAnimations(progressBar).initProgressbars();
            }
        }
    }

    /**
     * Confirming the no-form dialog cancels the whole fill through cancelProcess.
     */
    DialogInterface.OnClickListener onNoFieldsDetectedClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelProcess();
        }
    };

    /**
     * A checked box turns the activity's empty fields notice off, hence the inverted flag.
     */
    CompoundButton.OnCheckedChangeListener onEmptyFieldsNotif = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
            if (sdkActivity != null) {
                sdkActivity.setEmptyFieldsNotif(!isChecked);
            }
        }
    };

    /**
     * Groups the elements whose parent is a non recursive type under a copy of that parent.
     * With isAllDataRequired set, indexed array fields are resolved against the matching array entry.
     * @param map formProcessedElements that need to be grouped
     * @param isAllDataRequired whether indexed array fields are resolved to their array entry
     */
    protected void transferFieldsToExpandable(Map<String, Element> map, boolean isAllDataRequired) {
        ArrayList<String> keysToRemove = new ArrayList<String>();
        Map<String, ArrayList<Element>> elementParentMap = new LinkedHashMap<String, ArrayList<Element>>();
        Map<String, Element> leafParents = new HashMap<>();

        for (Map.Entry<String, Element> entry : map.entrySet()) {
            //find all DataDetails
            Element fillrLabel = entry.getValue();
            if (fillrLabel.isParentNonRecursiveType(schema)) {
                ArrayList<Element> verificationList = manager.findEnclosingArrayElements(schema, entry.getKey());

                //only fields that are not part of several array entries are grouped
                if (verificationList.size() > 1) {
                    continue;
                }

                // The key is marked before the array lookup below, so a field whose leaf can't be
                // resolved still leaves the map without joining any group.
                keysToRemove.add(entry.getKey());

                String parentKey = fillrLabel.getParentPathKey();
                // Only a non-negative index combined with isAllDataRequired takes the array route.
                // startProcess passes false, so there every field groups under its plain schema
                // parent key.
                int index = PopArrayManager.extractIndex(fillrLabel.getPathKey());

                if (index >= 0 && isAllDataRequired) {
                    // The enclosing array's first child is cloned and re-pathed to this index, so
                    // the leaf and its parent are looked up in a copy whose keys carry that index.
                    Element parent = manager.findEnclosingArrayElement(schema, entry.getKey());
                    parent = parent.clone();
                    parent = parent.getFirstChildElement();
                    parent = parent.clone();
                    parent.alterPathForArrays(parent, index);
                    Element label = Element.findLeafElement(parent, fillrLabel.getFormattedPathKey());
                    if (label != null) { //Check first if label can actually be grabbed. If it can't no point going further with it.
                        Element parentElement = Element.findLeafElement(parent, fillrLabel.getFormattedParentPathKey());
                        parentKey = label.getParentPathKey();
                        // The resolved parent is kept so the group element below is cloned from it
                        // instead of from the schema.
                        leafParents.put(parentKey, parentElement);
                        label.setElementValue(fillrLabel.getElementValue());
                        fillrLabel = label.clone();
                    } else {
                        continue;
                    }
                }

                ArrayList<Element> parentList = elementParentMap.get(parentKey);

                if (parentList == null) {
                    parentList = new ArrayList<>();
                    elementParentMap.put(parentKey, parentList);
                }

                parentList.add(fillrLabel);
            }
        }

        // Removal waits until the loop is done, since the loop iterates this same map.
        for (String key : keysToRemove) {
            map.remove(key);
        }

        // Each group becomes one element under its parent key that holds the collected fields as
        // children. When no resolved parent exists, schema.getElement must know the key, because
        // its result is cloned without a check.
        for (Map.Entry<String, ArrayList<Element>> parents : elementParentMap.entrySet()) {
            Element gLabel = null;
            if (leafParents.get(parents.getKey()) != null) {
                gLabel = leafParents.get(parents.getKey());
                gLabel = gLabel.clone();
            } else {
                gLabel = schema.getElement(parents.getKey()).clone();
            }

            gLabel.setChildElements(parents.getValue());
            map.put(parents.getKey(), gLabel);
        }
    }

    /**
     * Clears the child elements of every element in the map.
     */
    protected void removeChildrenElements(Map<String, Element> allElements) {
        for (Map.Entry<String, Element> entry : allElements.entrySet()) {
            entry.getValue().clearChildElements();
        }
    }

    /**
     * Rebuilds arrayGroupRequired in one pass. A field array is assigned to the first child of its
     * enclosing array element, and that group's count becomes the highest row seen, so indexes 0
     * and 2 give 3. A non-array address field is assigned to the AddressDetails child its path
     * contains, with a count of 1. The resulting key-to-group pairs go to groupArrayElements.
     */
    private void processArrayElements(Map<String, Element> allElements) {
        arrayGroupRequired = new HashMap<>();

        HashMap<String, String> arrayIndex = new HashMap<>();
        //Look for any array elements in the data set. We're look for the parentPathKey as that determines it's a false child
        //Then we know that we're trying to check for arrays in the first order only. Grab the max path key and count
        for (Map.Entry<String, Element> entry : allElements.entrySet()) {
            Element e = entry.getValue();
            String addressKey = null;

            // If the path contains several AddressDetails child keys, the last one in child order
            // wins.
            if (e.isAddress()) {
                Element addressParent = schema.getElement("AddressDetails");
                addressParent = addressParent.clone();
                for (Element child : addressParent.getChildElements()) {
                    if (e.getPathKey().contains(child.getPathKey())){
                        addressKey = child.getPathKey();
                    }
                }
            }

            if (e.isFieldArray() && e.getParentPathKey() != null) {

                Element parent = manager.findEnclosingArrayElement(schema, e.getPathKey());
                parent = parent.getFirstChildElement();
                Integer pathCount = arrayGroupRequired.get(parent.getPathKey());

                if (pathCount == null) {
                    pathCount = 0;
                }

                // A negative index counts as one row; otherwise the index is zero-based, so index
                // 2 means three rows.
                int rowIndex = e.getIndex();
                if (rowIndex < 0) {
                    rowIndex = 1;
                } else {
                    rowIndex++;
                }

                if (rowIndex > pathCount) {
                    pathCount = rowIndex;
                    arrayGroupRequired.put(parent.getPathKey(), pathCount);
                }

                arrayIndex.put(entry.getKey(), parent.getPathKey());
            } else {
                if (addressKey != null) {
                    arrayGroupRequired.put(addressKey, 1);
                    arrayIndex.put(entry.getKey(), addressKey);
                }
            }
        }

        //now we need to adjust all elements so that they have the proper path key for each detected arrayElement/fieldElement
        groupArrayElements(allElements, arrayIndex);
    }

    /**
     * Checks the saved profileStore, unlike isNotEmptyTempProfile, which checks the values edited
     * on this screen.
     */
    private boolean isNotEmpty(Element e) {
        boolean hasData = false;
        if (manager.hasData(profileStore, e)) {
            hasData = true;
        }

        return hasData;
    }

    private boolean isNotEmptyTempProfile(Element e) {
        boolean hasData = false;
        if (manager.hasData(tempProfileStore, e)) {
            hasData = true;
        }

        return hasData;
    }


    /**
     * Replaces every grouped field in allElements with a clone of its group's schema element. Each
     * group is built once, with its children cleared, and the member fields are appended in the
     * iteration order of groups. The group goes in under its own key, so a field whose key equals
     * a group key is replaced by that group.
     */
    private void groupArrayElements(Map<String, Element> allElements, Map<String, String> groups) {
        //groups is a map of key and array key
        //ultimate goal is a map of all current labels with their path key being replaced with their array path
        HashMap<String, Element> replacements = new HashMap<>();

        // formToGroupMapping reflects only the latest run.
        formToGroupMapping.clear();
        formToGroupMapping.putAll(groups);

        for (Map.Entry<String, String> entry : groups.entrySet()) {
            Element arrayElement = replacements.get(entry.getValue());
            if (arrayElement == null) {
                arrayElement = schema.getElement(entry.getValue()).clone();
                replacements.put(entry.getValue(), arrayElement);
                arrayElement.clearChildElements();
            }

            arrayElement.getChildElements().add(allElements.get(entry.getKey()));
        }

        // Fields are removed only after every group is filled, because the loop above reads them
        // from allElements.
        for (String key : groups.keySet()) {
            allElements.remove(key);
        }

        allElements.putAll(replacements);
    }

    /**
     * The cancel button reads Back while array groups remain unresolved and Cancel otherwise. The
     * activity is used without a null check.
     */
    public void setDefaultApproveScreen() {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        if (arrayGroupRequired != null && arrayGroupRequired.size() > 0) {
            sdkActivity.getCancelButton().setText(sdkActivity.getString(R.string.btn_back));
        } else {
            sdkActivity.getCancelButton().setText(sdkActivity.getString(R.string.btn_cancel));
        }

        GeneralUtilities.hideKeyboard(getActivity());
    }

    /**
     * Picks the address to pre-select for a group. A stored choice for this domain is used when
     * its index is in range. With no stored choice and no saved data in the given element, the
     * first address with saved data is used, and it is also recorded in preSelectedEmptyFields
     * under pathKey. In every other case the given element is returned, for example a stored index
     * 5 with three addresses.
     */
    private Element getPreSelectedAddress(String pathKey, String domain, Element element, Element parent) {
        Element pref = null;
        Element addresss = element;
        //check if we have a default address selected for this domain
        int favId = mPreferences.getArrayIndex(domain, element.getPathKey());

        List<Element> addressElements = manager.getAddressElements(parent);

        //add a default if we have none
        if (favId == -1) {
            //only add default one if it has data
            if (!isNotEmpty(addresss)) {
                for (Element children : addressElements) {
                    if(isNotEmpty(children)) {
                        pref = children;
                        break;
                    }
                }

                if (pref != null) {
                    ExtensionDataObject defaultSet = new ExtensionDataObject(pref.getPathKey(), null, pref);
                    preSelectedEmptyFields.put(pathKey, defaultSet);
                    addresss = pref;
                }
            }
            //get the ppreviously selected child and include that in the selection
        } else if (favId >= 0 && favId < addressElements.size()) {
            addresss = addressElements.get(favId);
        }

        return addresss;
    }
    /**
     * Pre-selects an entry for every required array group and address, then shows the selection
     * together with the remaining processed elements.
     */
    private void showArraySelection() {
        LinkedHashMap<String, List<Element>> arrayElementsToOpen = new LinkedHashMap<>();
        // A local set that shadows the emptyFields field; it collects group keys that have no
        // stored array entries.
        HashSet<String> emptyFields = new HashSet<>();
        String domain = getSDKProfileActivity().getDomain();

        // With no groups the list is shown right away; otherwise showing waits for the posted
        // handleSelectedArrays call.
        if (arrayGroupRequired.size() > 0) {
            for (Map.Entry<String, Integer> entry : arrayGroupRequired.entrySet()) {
                //find the array key or non array if this is required
                Element e = schema.getElement(entry.getKey());
                Element parent = schema.getElement(e.getParentPathKey());

                // Groups under an array element are pre-selected from stored entries. A group with
                // no entries goes to addEmptyArrayFieldToList and stays in processedElementMap.
                if (parent != null && parent.isArrayElement()) {
                    List<Element> arrayElementList = manager.readAllArrayElemetsForNameSpace(e);

                    if (arrayElementList.size() == 0) {
                        emptyFields.add(entry.getKey());
                    }

                    //check if we have a default entry selected for this domain
                    int favId = mPreferences.getArrayIndex(domain, entry.getKey());
                    //choose the relevant child
                    if (arrayElementList != null && arrayElementList.size() > 0) {
                        // The domain's stored choice wins when it is in range; otherwise the first
                        // entry is used. With entries A and B, a stored 1 selects B and a stored 4
                        // selects A.
                        if (favId != -1 && favId < arrayElementList.size()) {
                            Element addElem = arrayElementList.get(favId);
                            List<Element> selected = new ArrayList<>();
                            selected.add(addElem);
                            arrayElementsToOpen.put(entry.getKey(), selected);
                        } else {
                            arrayElementsToOpen.put(entry.getKey(), arrayElementList.subList(0, 1));
                        }
                        //remove the label that begins with the group path so that it doesn't show up in the normal field view
                        processedElementMap.remove(entry.getKey());
                    }
                    continue;
                }


                // Address groups not under an array take the pick from getPreSelectedAddress.
                if (e.isAddress()) {
                    Element addElem = getPreSelectedAddress(entry.getKey(), domain, e, parent);
                    List<Element> selected = new ArrayList<>();
                    selected.add(addElem);
                    arrayElementsToOpen.put(entry.getKey(), selected);
                    //remove the label that begins with the group path so that it doesn't show up in the normal field view
                    processedElementMap.remove(entry.getKey());
                }
            }

            addEmptyArrayFieldToList(emptyFields);

            final HashMap<String, ExtensionDataObject> selectedArrays = new HashMap<>();

            // Each pre-selected group leaves arrayGroupRequired, so only unresolved groups remain
            // for setDefaultApproveScreen and movePrevious.
            for (Map.Entry<String, List<Element>> entry : arrayElementsToOpen.entrySet()) {
                arrayGroupRequired.remove(entry.getKey());
                for (Element e : entry.getValue()) {
                    // the pre-selected entry is keyed and grouped by its group path
                    ExtensionDataObject obj = new ExtensionDataObject(entry.getKey(), null, e);
                    obj.setGroupKey(entry.getKey());
                    selectedArrays.put(entry.getKey(), obj);
                }
            }
            FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
            sdkActivity.getNextButton().setVisibility(View.GONE);
            sdkActivity.getFillButton().setVisibility(View.VISIBLE);

            // handleSelectedArrays runs 100 ms later on the current thread's Handler and ends in
            // showProcessedElements, which merges the selections into the list.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    handleSelectedArrays(selectedArrays.entrySet(), true);
                }
            };

            Handler handler = new Handler();
            handler.postDelayed(r, 100);

        } else {
            showProcessedElements();
            FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
            sdkActivity.getNextButton().setVisibility(View.GONE);
            sdkActivity.getFillButton().setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the array field with it's array element is empty, remove it from the arrayGroupList and replace it with an arrayElement.
     * This will allow it to be shown in the main ui instead of hitching up the array processing
     */
    private void addEmptyArrayFieldToList(HashSet<String> emptyFieldList) {
        for (String key : emptyFieldList) {
            //Remove all array references from the arrayGroupList
            arrayGroupRequired.remove(key);
            // The key is still in processedElementMap, because showArraySelection removes only
            // groups that had entries.
            Element el = processedElementMap.get(key);
            Element parent = schema.getElement(el.getParentPathKey());
            Element first = schema.getElement(el.getPathKey());

            // An array element other than a credit card becomes its first child re-pathed to index
            // 0, so a first entry can be typed inline. A field array under an array element
            // becomes its own schema element at index 0. Any other key is left unchanged.
            if (el.isArrayElement() && !el.getPathKey().contains("CreditCard")) {
                Element flElement = first.getFirstChildElement().clone();
                flElement.alterPathForArrays(flElement, 0);

                // Removing and then putting moves the key to the end of the insertion order, so
                // these rows come after the others until the first sort.
                processedElementMap.remove(key);
                processedElementMap.put(key, flElement);
            } else if (parent != null && parent.isArrayElement() && el.isFieldArray()) {
                Element labelElement = first.clone();
                labelElement.alterPathForArrays(labelElement, 0);

                processedElementMap.remove(key);
                processedElementMap.put(key, labelElement);
            }
        }
    }

    /**
     * Opens FillrArraySelectionFragment for a tapped array row. arrayGroupRequired, sortedList,
     * the tapped row and selectedEntries go in as serializable arguments. Its listener returns
     * through userSelectedArray, and the cancel button shows Done while Fill is hidden.
     */
    private void startEditElement(ExtensionDataObject obj) {
        // starts array selection to edit elements with array type
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        setButtonTextBack();
        sdkActivity.hideFillButton();
        FillrArraySelectionFragment arraySelectionFragment = new FillrArraySelectionFragment();
        arraySelectionFragment
                .setFillrFormListListener(new FillrArraySelectionFragment.FillrArraySelectionListener() {
                    @Override
                    public void onArraySelected() {
                        userSelectedArray();
                    }
                });

        Bundle nextStep = new Bundle();
        nextStep.putSerializable("arrayGroupRequired", arrayGroupRequired);
        nextStep.putSerializable("allElements", sortedList);
        nextStep.putSerializable("editing.element", obj);
        nextStep.putSerializable("selectedEntries", selectedEntries);
        arraySelectionFragment.setArguments(nextStep);
        getSDKProfileActivity().animateFragments(arraySelectionFragment, true, "ArraySelection2FragmentTag");
    }

    /**
     * Reads the selection while the selection fragment can still be found by its tag, and only
     * then pops the back stack and restores Back and the Fill button.
     */
    public void userSelectedArray() {
        // getActivity is cast directly, so the fragment must be attached to a
        // FillrBSDKProfileDataApproveActivity when this runs.
        FillrBSDKProfileDataApproveActivity sdkActivity = (FillrBSDKProfileDataApproveActivity) getActivity();
        FillrArraySelectionFragment arrayContent = (FillrArraySelectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ArraySelection2FragmentTag");
        if (arrayContent != null) {
            getArrayResult();
        }
        sdkActivity.getCancelButton().setText(getString(R.string.btn_back));
        sdkActivity.popBackStack();
        sdkActivity.getNextButton().setVisibility(View.GONE);
        sdkActivity.getFillButton().setVisibility(View.VISIBLE);

        GeneralUtilities.hideKeyboard(getActivity());
    }


    /**
     * Sets the cancel button to the Done text while a sub-screen such as array selection is open.
     */
    private void setButtonTextBack() {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        sdkActivity.getCancelButton().setText(getString(R.string.btn_done));
    }

    /*
     * calculates keystrokes from temp profile
     */
    public int iterateThroughElements(Element e) {
        // Sums the lengths of the temp-profile values at all leaves: "John" and "Smith" give 9. A
        // date or month-year counts as one value, not as its Month and Year children. A null
        // element counts as 0.
        int keystrokeCount = 0;

        if (e != null) {
            if (e.getChildElements() != null && e.getChildElements().size() > 0 && !e.isNonRecursiveType()) {
                int childCount = e.getChildrenCount();
                for(int i=0; i<childCount; i++){
                    keystrokeCount = iterateThroughElements(e.getChildElementAt(i)) + keystrokeCount;
                }

            } else {
                // The field is assigned on every leaf, so computing the count also prepares
                // tempProfileStore for the other temp-profile checks.
                tempProfileStore = TempProfileStore.getInstance(getActivity());
                String data = tempProfileStore.getData(e.getPathKey());
                if (data != null) {
                    keystrokeCount = keystrokeCount + data.length();
                }
            }
        }

        return keystrokeCount;
    }

    /*
     * recalulates keystroke count from temprofile after any changes in is made
     */
    public void recalcuateKeystrokeCount() {
        // Walks every entry of processedElementMap, so startProcess must have run first. The total
        // is the sum over entries: two entries counting 9 and 4 show 13.
        int count = 0;

        for (Map.Entry<String, Element> entry : processedElementMap.entrySet()) {
            Element e = entry.getValue();
            count = iterateThroughElements(e) + count;
        }

        if (keystrokeCountTextView != null)
            keystrokeCountTextView.setText(String.valueOf(count));
    }

    /**
     * setResult from array selection fragment
     */
    public void getArrayResult() {
        setArrayResult(true);
    }

    /**
     * Takes the selection fragment's entries as the new selectedEntries and applies them. Nothing
     * happens when no fragment carries the tag ArraySelection2FragmentTag.
     */
    public void setArrayResult(boolean refreshCount) {
        FillrArraySelectionFragment arrayContent = (FillrArraySelectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ArraySelection2FragmentTag");

        if (arrayContent != null) {
            selectedEntries = arrayContent.getSelectedEntries();
            handleSelectedArrays(selectedEntries.entrySet(), refreshCount);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // See FILLR_REQUEST_CODE for the three codes. A base-code result without RESULT_OK is
        // ignored, yet the keystroke count below is refreshed for every result.
        if(requestCode == FILLR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            selectedEntries = (HashMap<String,ExtensionDataObject>) data.getSerializableExtra("selectedEntries");
            handleSelectedArrays(selectedEntries.entrySet(), true);

        } else if (requestCode == FILLR_REQUEST_CODE +1) {
            // A null intent, such as a cancelled edit, leaves the adapter where it is.
            if (data != null) {
                String elementValue = data.getStringExtra("element.value");
                String elementKey = data.getStringExtra("element.key");
                viewCreator.moveToNextField(elementValue, elementKey);
            }
        } else if (requestCode == FILLR_REQUEST_CODE + 2) {
            showProcessedElements();
        }
        recalcuateKeystrokeCount();
    }

    /**
     * Merges processedElementMap into sortedList instead of rebuilding it. Each entry replaces the
     * first row with the same namespace, whether or not the path keys match, or is appended when
     * none matches. Rows without a namespace or element are never replaced. The list is sorted
     * once and inflated, and the help dialog follows when the saved profile is empty.
     */
    public void showProcessedElements() {
        if (sortedList == null) {
            sortedList = new ArrayList<>();

        }
        for (Map.Entry<String, Element> entry : processedElementMap.entrySet()) {
            ExtensionDataObject newElement = new ExtensionDataObject(entry.getKey(), null, entry.getValue());

            int elementIndex = -1;
            boolean foundElem = false;

            // the first entry with the same namespace is replaced
            for (int i = 0; i < sortedList.size(); i++) {
                ExtensionDataObject curElement = sortedList.get(i);

                String curNamespace = curElement.getNamespace();
                Element curElem = curElement.getElement();

                if (curNamespace == null || curElem == null) {
                    continue;
                }

                String newNamespace = newElement.getNamespace();
                Element newElementElem = newElement.getElement();

                if (!newNamespace.equals(curNamespace)) {
                    continue;
                }

                foundElem = curElem.getPathKey().equals(newElementElem.getPathKey());
                elementIndex = i;
                break;
            }

            // foundElem can be true only when elementIndex is set, so the outcome here depends on
            // elementIndex alone.
            if (foundElem || elementIndex != -1) {
                if (elementIndex != -1) {
                    sortedList.remove(elementIndex);
                    sortedList.add(elementIndex, newElement);
                }
            } else {
                sortedList.add(newElement);
            }

        }

        if (sortWithEmptyFields) {
            Collections.sort(sortedList, schema.createFieldSorterDataObject(tempProfileStore, manager, sortWithEmptyFields));
            sortWithEmptyFields = false;
        }
        viewCreator.inflateGroupAndChildElements(sortedList, null, parentContainer);
        recalcuateKeystrokeCount();

        // isHelpDialogShow is set before the dialog is posted, so initDataAndArraySelection, when
        // it reaches this path synchronously, leaves its no-form dialog to the help dialog's
        // dismiss listener.
        if (profileStore.isEmpty()) {
            //no fields are filled so display first time user pop-up.
            isHelpDialogShow = true;
            showHelpDialog();
        }

    }

    /* process the selected arrays and store it combined with the remaining fields to the processedElementMap */
    private void handleSelectedArrays(Set<Map.Entry<String, ExtensionDataObject>> entries, boolean showProcessed) {
        //first we're going to make sure that we remove all elements in the preprocessed map that begin with the array key set
        Set<String> keySet = processedElementMap.keySet();

        // For each selected key, only the first processedElementMap key containing it as a
        // substring is removed. The loop breaks right after the removal because keySet is a live
        // view, and going on would throw ConcurrentModificationException.
        for (Map.Entry<String, ExtensionDataObject> entry : entries) {
            String key = entry.getKey();

            for (String pre : keySet) {
                if (pre.contains(key)) {
                    processedElementMap.remove(pre);
                    break;
                }
            }
        }

        // Leaf values of each selected element are filled from the saved profile before it goes in
        // under the selected key, so the list shows stored data for the chosen entry.
        for (Map.Entry<String, ExtensionDataObject> selectedElem : entries) {
            Element element = selectedElem.getValue().getElement();
            iterateThroughChildElements(element);
            processedElementMap.put(selectedElem.getKey(), selectedElem.getValue().getElement());
        }
        copyTempAddress(entries);
        if (showProcessed) {
            showProcessedElements();
        }
    }

    private void copyTempAddress(Set<Map.Entry<String, ExtensionDataObject>> entries) {
        // replaces address elements without temp profile data by the first sibling that has some
        Set<String> keySet = processedElementMap.keySet();
        // Putting an existing key into an insertion-ordered LinkedHashMap is not a structural
        // change, so replacing values while iterating keySet is allowed here.
        for (String pathKey : keySet) {
            if (pathKey.contains("AddressDetails")) {

                for (Map.Entry<String, ExtensionDataObject> selectedElem : entries) {
                    String key = selectedElem.getKey();
                    // The check runs once for each selected entry whose key differs, and later
                    // rounds test any element already swapped in. With no selections, nothing
                    // changes.
                    if (!pathKey.equals(key)) {
                        Element element = processedElementMap.get(pathKey);
                        // The candidates are the children of the address's schema parent, tried in
                        // schema order.
                        Element parentElement = schema.getElement(element.getParentPathKey());
                        if (!isNotEmptyTempProfile(element)) {
                            for (Element childElement : parentElement.getChildElements()) {
                                if (isNotEmptyTempProfile(childElement)) {
                                    processedElementMap.put(pathKey, childElement);
                                    break;
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Writes values into the given element tree in place, taking each leaf's value from the saved
     * profileStore.
     */
    private void iterateThroughChildElements(Element fillrLabel) {
        if (fillrLabel == null) {
            return;
        }

        if (fillrLabel.hasChildElements()) {
            for (Element childLabel : fillrLabel.getChildElements()) {
                iterateThroughChildElements(childLabel);
            }
        } else {
            fillrLabel.setElementValue(profileStore.getData(fillrLabel.getPathKey()));
        }
    }

    /** ---------------------------- BUTTON ACTIONS -----------------------*/
    /**
     * Sends the analytics calls for a fill
     */
    private void sendFillAnalytics() {
        trackFill();
        sendFillPerformance();
    }

    /*
    * store data in temp profile to profile
    * */
    public void writeDataToProfileStore() {
        // The adapter's pending edit is stored before the temp profile's modified data is read, so
        // that edit can be part of what is written to profileStore and persisted.
        if (viewCreator != null) {
            viewCreator.storeCurrentElementData();
        }
        //writing data to current profile
        tempProfileStore = TempProfileStore.getInstance(getActivity());
        Map<String, String> data = tempProfileStore.getAllModifiedData();
        profileStore.setData(data);
        //storing in current profile
        profileStore.store();
    }

    /**
     * Saves the edits first, then builds the payload from processedElementMap, limited to the
     * fields the activity processed. createPayLoad also fills emptyFields and allMappedVals. When
     * fields are empty and the notice is on, the empty fields dialog decides between filling and
     * editing; otherwise the form is filled at once. A JSONException is reported and the screen
     * stays open.
     */
    public void showFillPrompt() {

        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        writeDataToProfileStore();
        List<String> fillableFields = sdkActivity.getProcessedFields();

        FillrMappings fillrMapping = new FillrMappings(fillableFields, getActivity());

        // Both maps are recreated for each prompt, so empty fields from an earlier prompt don't
        // carry over.
        emptyFields = new HashMap<>();
        allMappedVals = new HashMap<>();

        try {
            payload = fillrMapping.createPayLoad(processedElementMap, emptyFields, allMappedVals);

            //allow user to choose.
            boolean isNotify = mPreferences.isEmptyFieldsNotify();
            //show dialog to edit fields containing no data
            if (emptyFields.size() > 0 && isNotify) {
                showEmptyFieldsDialog(emptyFields);
            } else {
                fillForm(allMappedVals);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            ErrorReportHandler.reportException(ex);
        }
    }

    /**
     * Lists the fill paths of empty fields in schema order. Array and address fields go through
     * getFillPath, so each parent is named once. The count is checked after each key, so the
     * eleventh path raises displayCount to 11, an ellipsis is added, and at most eleven paths
     * appear.
     */
    private void showEmptyFieldsDialog(HashMap<String, Element> emptyFields) {
        StringBuilder msg = new StringBuilder();

        int displayCount = 0;
        List<String> emptyFieldsKeys = new ArrayList<String>(emptyFields.keySet());
        Collections.sort(emptyFieldsKeys, schema.createFieldSorter());

        HashSet<String> iteratedKeys = new HashSet<>();

        for (String entry : emptyFieldsKeys) {
            Element element = emptyFields.get(entry);
            String fillPath = null;
            if (element != null) {
                fillPath = element.getFillPath();
                if (element.isArrayElement() || element.isFieldArray() || element.isAddress()) {
                    boolean handleAsArray = element.isFieldArray() || element.isArrayElement();
                    fillPath = getFillPath(iteratedKeys, element, handleAsArray);
                    if (fillPath == null) {
                        continue;
                    }
                }

                if (msg.length() > 0) {
                    msg.append("\n").append(fillPath);
                } else {
                    msg.append("\n\n").append(fillPath);
                }

                displayCount++;
            }

            if (displayCount > 10) {
                msg.append("\n...");
                break;
            }
        }

        //displayed dialog if any field has no data
        DialogUtil.showFillDialog(getActivity(),
                getString(R.string.fill_dialog_title),
                getString(R.string.fill_dialog_body, msg.toString()),
                getString(R.string.fill_dialog_pos),
                getString(R.string.fill_dialog_negative),
                onOkFill, onCancelDialog, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // A checked box stops this dialog on later fills, hence the inverted
                        // value.
                        mPreferences.setEmptyFieldsNotify(!isChecked);
                    }
                });
    }

    /**
     * Returns the path to show for an empty array or address field, or null when the parent is
     * unknown or already listed. The parent is one level up, or two when that level is a
     * non-recursive type. For arrays, the element's own path is shown when the array or the
     * element is empty in the temp profile. For addresses, it is shown when the parent has data.
     * Otherwise the parent's path is shown once.
     */
    private String getFillPath(HashSet<String> iteratedKeys, Element element, boolean handleAsArray) {
        String fillPath = null;
        String filledParentPathkey = null;
        Element parent = schema.getElement(element.getFormattedParentPathKey());
        if (parent != null) {
            if (parent.isNonRecursiveType()) {
                parent = schema.getElement(parent.getFormattedParentPathKey());
            }
            // The key is recorded before re-pathing, so different indexes of one array share a
            // single entry in iteratedKeys.
            filledParentPathkey = parent.getPathKey();

            boolean dontAddField = false;

            if (handleAsArray) {
                // this will be either ArrayElement, FieldArray in array element
                // or FieldArary. We'll check for data according to this
                int index = PopArrayManager.extractIndex(element.getPathKey());
                if (index != -1) {
                    parent = parent.clone();
                    parent.alterPathForArrays(parent, index);
                }

                dontAddField = manager.isArrayEmpty(tempProfileStore, parent);
                if (!dontAddField) {
                    dontAddField = manager.isArrayEmpty(tempProfileStore, element);
                }

            } else {
                dontAddField = manager.hasData(tempProfileStore, parent);
            }

            if (dontAddField) {
                fillPath = element.getFillPath();
            } else if (!iteratedKeys.contains(filledParentPathkey)) {
                fillPath = parent.getFillPath();
                iteratedKeys.add(filledParentPathkey);
            }

        }

        return fillPath;
    }

    /**
     * Copies each top-level value as a string with a backslash inserted before every double quote.
     * The lookahead matches the empty spot before each quote, and the replacement text is one
     * literal backslash, so say "hi" becomes say \"hi\". toString then escapes the object once
     * more.
     */
    private String sanitizeJSONValues(JSONObject payload) throws JSONException {
        JSONObject sanitizedObject = new JSONObject();
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String unformattedValue = payload.getString(key);

            // escapes every double quote with a backslash
            String formattedValue = unformattedValue.replaceAll("(?=\")", "\\\\");
            sanitizedObject.put(key, formattedValue);
        }

        return sanitizedObject.toString();
    }

    /**
     * fill button click action
     */
    private DialogInterface.OnClickListener onOkFill = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,
                            int id) {
            fillForm(allMappedVals);
        }
    };

    /**
     * Clears the focus of the current field, hands the payload and mappings back to the calling activity,
     * stores the history object and sends the fill analytics.
     */
    public void fillForm(Map<String, String> mappedValues) {
        View v = parentContainer.getFocusedChild();
        if (v != null) {
            v.clearFocus();
        }

        try {
            // With no payload nothing happens, and the activity stays open.
            if (payload != null) {
                FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();

                Intent result = new Intent();
                String pay = sanitizeJSONValues(payload);
                result.putExtra("com.quatalor.payload", pay);
                String maps = sdkActivity.getMappingInfo().toString();
                // The pattern matches the two-character text sequences \t, \n and \r as well as
                // single quotes, and replaces each with a space, so a\nb in the mapping text
                // becomes a b.
                maps = maps.replaceAll("(\\\\t|\\\\n|\\\\r|\')", " ");
                result.putExtra("com.quatalor.mappings", maps);

                // storeHistoryObject adds a domain key to mappedValues, which is allMappedVals in
                // both callers in this fragment.
                storeHistoryObject(mappedValues);

                sendFillAnalytics();

                // The result is set before finish so the caller receives the payload and mappings
                // with RESULT_OK.
                sdkActivity.setResult(Activity.RESULT_OK, result);
                sdkActivity.finish();
            }
        } catch (Exception e) {
            // A failure before setResult, including a JSONException while sanitizing, is only
            // printed; no result is set and the activity stays open.
            e.printStackTrace();
        }

    }

    /**
     * Cancel button click action
     */
    private DialogInterface.OnClickListener onCancelDialog = new DialogInterface.OnClickListener() {
        // Choosing to edit opens FillrIncompleteFieldsFragment with the current
        // processedElementMap and the pre-selected addresses, after switching the cancel button to
        // Done and hiding Fill.
        public void onClick(DialogInterface dialog,
                            int id) {
            FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
            setButtonTextBack();
            sdkActivity.hideFillButton();
            sdkActivity.animateFragments(FillrIncompleteFieldsFragment.newInstance(processedElementMap, preSelectedEmptyFields), true,
                    "FillrIncompleteFieldsFragment");
            dialog.dismiss();
        }
    };

    // Retrieve values for history storage
    private void iterateThroughElements(Element fillrLabel, ContentValues mappedValues) {
        // Collects path key to temp profile value for every leaf under the element and skips
        // leaves without data; tempProfileStore must already be assigned.
        if (fillrLabel.getChildElements() != null &&
                fillrLabel.hasChildElements()) {
            for (Element childLabel : fillrLabel.getChildElements()) {
                iterateThroughElements(childLabel, mappedValues);
            }
        } else {
            if (tempProfileStore.getData(fillrLabel.getPathKey()) != null) {
                mappedValues.put(fillrLabel.getPathKey(), tempProfileStore.getData(fillrLabel.getPathKey()));
            }
        }
    }


    /**
     * Adds the domain to the given map and sends a history-changed broadcast through
     * LocalBroadcastManager. The intent carries no extras. With no domain, neither step happens.
     */
    private void storeHistoryObject(Map<String, String> values) {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        String domain = sdkActivity.getDomain();

        if (domain != null) {
            values.put("domain", domain);
            Intent intent = new Intent("history-changed");
            LocalBroadcastManager.getInstance(sdkActivity).sendBroadcast(intent);
        }
    }

    // ---------------------------- ANALYTIC STUFF ---------------------------------
    public void trackFirstTimeFillSignUp() {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        if (sdkActivity != null && sdkActivity.isFirstTimeUser()) {
            sdkActivity.sendAnalyticsEvent(FillrFormApproveScreenAnalytics.trackSignUpFill, mAnalytics);
        }

    }

    public void trackFill() {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        if (sdkActivity != null) {
            sdkActivity.sendAnalyticsEvent(FillrFormApproveScreenAnalytics.trackFill, mAnalytics);
        }
    }

    public void trackFirstFill() {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        if (sdkActivity != null) {
            sdkActivity.sendAnalyticsEvent(FillrFormApproveScreenAnalytics.trackFirstTimeFill, mAnalytics);
        }
    }

    public void sendFillPerformance() {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        if (sdkActivity != null) {
            sdkActivity.sendFillPerformance();
        }
    }

    public void sendCancelPerformance() {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        if (sdkActivity != null) {
            sdkActivity.sendCancelPerformance();
        }
    }

    /**
     * Cancels the fill when no array groups remain, when arrayGroupRequired was never built while
     * the activity exists, or when currentPos drops below zero. From its starting value of 0, the
     * first call already reaches -1.
     */
    public void movePrevious() {
        currentPos--;
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        if ((arrayGroupRequired == null && sdkActivity != null) ||
                (arrayGroupRequired != null && arrayGroupRequired.size() == 0) ||
                currentPos < 0) {
            cancelProcess();
        }
    }

    /**
     * Callbacks handed to the DataAdapter through setFillrFormListListener. The instance in
     * onListChangeListeners reacts to focus changes, array taps and Done, and ignores the rest.
     */
    public interface FillrFormListListener {
        void userEditingField(boolean isUserEditingftField);
        void onFocusChanged();
        void onArrayClicked(ExtensionDataObject dataObj);
        void onArraySelected();
        void onDoneClicked(ExtensionDataObject dataObj);
        void onTitleLongPress(ExtensionDataObject entry);
    }
}
