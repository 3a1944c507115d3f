/*
 * Backs an expandable list of profile elements, with one group per top-level element and one row
 * per child element, reading each value from the shared profile store and writing edits back to
 * it. getGroupView picks one of two group layouts: a summary row that joins up to four leaf values
 * from the element's subtree, or an editable field row, while getChildView always builds an
 * editable field row. Each editable text field carries a HelperElement tag holding its element and
 * its group and child positions, and the focus, editor-action and click handlers read that tag to
 * save data, open an input dialog for fields that are not edited inline, or step to the next
 * field. Rows are cached by position in allGroupViews and allChildViews as they are bound, and
 * next-field navigation looks rows up in these caches, so it can only reach rows that have been
 * bound. moveToNextField continues that chain from currentElement while shouldMoveNext is set.
 */
package com.quatalor.profile.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.profile.InputFragmentDialog;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.ImageResourceLoader;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.FillrSchemaConst;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

/**
 * Implemented expandable list view to show all the key value items of profile
 */
public class ProfileDetailedAdapter extends BaseExpandableListAdapter
        implements View.OnClickListener {

    /**
     * Used to inflate rows, read colors and drawables, and obtain the profile store and schema
     * instances in the constructor.
     */
    protected Context mContext = null;
    /**
     * Top-level elements in display order; a group position is an index into this list, and each
     * element's own child elements form that group's rows.
     */
    protected List<Element> allElements = null;
    protected LayoutInflater inflater = null;
    /**
     * Resolves each element's ElementType, which decides the keyboard input type, whether a field
     * is edited inline or through a dialog, and which elements count as leaves in summaries.
     */
    protected Schema schema = null;
    //Will hold manage the views for all the layouts related to group
    protected HashMap<Integer, View> allGroupViews = new HashMap<>();
    //Will hold manage the views for all the layouts related to child
    protected HashMap<Integer, HashMap<Integer, View>> allChildViews = new HashMap<>();
    /**
     * Set to true whenever navigation opens or focuses a next field; moveToNextField does nothing
     * unless it is true, and no code in this class sets it back to false.
     */
    boolean shouldMoveNext = false;
    /**
     * Loaded once in the constructor; every save in this class calls setData and then store, so
     * each edit is persisted at once.
     */
    private ProfileStore profileStore = null;
    /**
     * Target fragment and host for input dialogs, and the source of the main activity whose
     * subtitle is refreshed after a name edit; when it is null no dialog is shown.
     */
    private BaseFragment baseFragment = null;

    /**
     * When an editable profile field loses focus, its text is written to the profile store and
     * saved at once, unless it is still the stored value as shown (masked where the field masks
     * it), so a mask never replaces the real value. The floating label stays visible only while
     * the text is not blank.
     */
    View.OnFocusChangeListener onFocusReceived = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            String pathKey = null;
            String editTextData = null;
            MaterialEditText mTextView = null;

            // Only a MaterialEditText tagged with a HelperElement that has an element yields a
            // path key and text; for any other view both stay null and the label handling below is
            // skipped.
            if (view instanceof MaterialEditText && view.getTag() instanceof HelperElement) {
                mTextView = (MaterialEditText) view;
                HelperElement element = (HelperElement) mTextView.getTag();
                if (element.getElement() != null) {
                    pathKey = element.getElement().getPathKey();
                    editTextData = mTextView.getText().toString();
                }
            }

            if (!hasFocus) {
                if (view.getTag() instanceof HelperElement && !(editTextData != null && editTextData.equals(Utils.maskValuesIfNecessary(
                        profileStore.getData(pathKey), ((HelperElement) view.getTag()).getElement().getMaskingValue())))) {
                    // The value is persisted at once, so a later crash or list rebind still sees
                    // the edited value.
                    profileStore.setData(pathKey, editTextData);
                    profileStore.store();

                    // After the first or last name is saved, the main activity's menu subtitle is
                    // recomputed, when both the fragment and its activity exist.
                    if (FillrSchemaConst.FIRSTNAMEPATH.equals(pathKey) || FillrSchemaConst.LASTNAMEPATH.equals(pathKey)) {
                        if (baseFragment != null
                                && baseFragment.getMainActivity() != null) {
                            baseFragment.getMainActivity().setMenuSubTitle();
                        }
                    }

                    // The floating label stays pinned only while the field holds non-blank text;
                    // whitespace-only text counts as blank.
                    if (editTextData != null && editTextData.trim().length() > 0) {
                        mTextView.setFloatingLabelAlwaysShown(true);
                    } else {
                        mTextView.setFloatingLabelAlwaysShown(false);
                    }
                }
            } else {
                // Gaining focus saves nothing and only syncs the floating label with the current
                // text.
                if (mTextView != null) {
                    if (editTextData != null && editTextData.trim().length() > 0) {
                        mTextView.setFloatingLabelAlwaysShown(true);
                    } else {
                        mTextView.setFloatingLabelAlwaysShown(false);
                    }
                }
            }
        }
    };
    /**
     * The last input dialog created; a new one is shown only when none exists yet or the previous
     * one is no longer visible, so repeated taps do not stack dialogs.
     */
    private DialogFragment frag = null;
    /**
     * Built on the same profile store, and used to read the first entry of an array element for
     * summary rows.
     */
    private PopArrayManager popArrayManager = null;
    /**
     * The HelperElement of the last clicked field, which moveToNextField uses as its starting
     * point; it is cleared once the end of a group or of the group list is reached.
     */
    private HelperElement currentElement;
    /**
     * The list this adapter feeds, used to scroll to and select the next field during navigation.
     */
    private ExpandableListView mListView = null;
    /**
     * Handles the keyboard's Next action on a tagged field: it saves the field's text, then moves
     * to the following group field or to the following child in the same group, opening that
     * field's dialog where it has one.
     */
    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        @TargetApi (Build.VERSION_CODES.HONEYCOMB)
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Stays -1 when there is no following field, in which case nothing is scrolled or
                // opened.
                int targetPos = -1;
                if (v.getTag() instanceof HelperElement) {
                    final HelperElement targetElement = (HelperElement) v.getTag();
                    final String data = v.getText().toString();
                    // Only IME_ACTION_NEXT is handled; other actions save nothing and fall through
                    // to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        profileStore.setData(
                                targetElement.getElement().getPathKey(), data);
                        profileStore.store();

                        // Group fields step to the next group position, and child fields step to
                        // the next child of the same group; a child never moves into another
                        // group.
                        if (targetElement != null && targetElement.isGroupField()) {
                            if (targetElement.getGroupPos() + 1 < getGroupCount()) {
                                targetPos = targetElement.getGroupPos() + 1;
                                final int nextPos = targetPos;
                                // If the next group row has not been bound yet, nextView is null
                                // and no click happens, but the scroll below is still posted.
                                View nextView = allGroupViews.get(targetPos);
                                // Scrolling and selection are posted so they run after the current
                                // key event has been handled.
                                mListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListView.smoothScrollToPosition(nextPos);
                                        mListView.setSelection(nextPos);
                                    }
                                });
                                Object tag = nextView == null ? null : nextView.getTag();
                                if (tag instanceof ViewHolder) {
                                    ViewHolder holder = (ViewHolder) tag;
                                    // Clicking the next field goes through launchPicker, which
                                    // opens a dialog only for fields that are not edited inline
                                    // and does nothing for inline ones.
                                    onClick(holder.txtValue);
                                    shouldMoveNext = true;
                                }
                            }
                        } else {
                            if (targetElement != null && !targetElement.isGroupField()) {
                                if (targetElement.getChildPos() + 1 <
                                        getChildrenCount(targetElement.getGroupPos())) {
                                    targetPos = targetElement.getChildPos() + 1;
                                    final int nextPos = targetPos;
                                    // The inner map for this group exists because the current
                                    // child row was bound in getChildView, which puts the map for
                                    // its group before the tag is read here.
                                    View nextView = allChildViews.get(targetElement.
                                            getGroupPos()).get(nextPos);
                                    if (nextView != null) {
                                        Object tag = nextView.getTag();
                                        if (tag instanceof ViewHolder) {
                                            final ViewHolder holder = (ViewHolder) tag;
                                            mListView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mListView.smoothScrollToPosition(nextPos);
                                                    mListView.setSelectedChild(
                                                            targetElement.getGroupPos(),
                                                            nextPos, true);
                                                }
                                            });
                                            onClick(holder.txtValue);
                                            // Unlike the group branch, the next child's field also
                                            // takes focus, so an inline-editable child can be
                                            // typed into at once.
                                            holder.txtValue.requestFocus();
                                            shouldMoveNext = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            // Returning false lets the default editor action still run after this handling.
            return false;
        }
    };

    /**
     * The store is loaded once here; afterwards every bind reads current values from it, and edits
     * made by this adapter update it in place.
     */
    public ProfileDetailedAdapter(Context context, List<Element> allElements,
            BaseFragment baseFragment, ExpandableListView mListView) {
        this.mContext = context;
        this.allElements = allElements;
        inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        profileStore = ProfileStore_.getInstance_(context);
        profileStore.load();
        schema = Schema_.getInstance_(context);
        this.baseFragment = baseFragment;
        popArrayManager = new PopArrayManager(profileStore);
        this.mListView = mListView;
    }

    /**
     * Maps an adapter position to the index among the currently attached child views; for example,
     * with first visible position 10, position 12 gives index 2, and a position that is scrolled
     * off gives null.
     */
    public static View getChildAtPosition(final AdapterView view, final int position) {
        final int index = position - view.getFirstVisiblePosition();
        if ((index >= 0) && (index < view.getChildCount())) {
            return view.getChildAt(index);
        } else {
            return null;
        }
    }

    /**
     * Gets the number of groups.
     *
     * @return the number of groups
     */
    @Override
    public int getGroupCount() {
        return allElements.size();
    }

    /**
     * Gets the number of children in a specified group.
     *
     * @param groupPosition the position of the group for which the children
     *                      count should be returned
     * @return the children count in the specified group
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // A group's row count is its element's own child count, so elements without children give
        // empty groups.
        return (allElements.get(groupPosition).getChildrenCount());
    }

    /**
     * Gets the data associated with the given group.
     *
     * @param groupPosition the position of the group
     * @return the data child for the specified group
     */
    @Override
    public Object getGroup(int groupPosition) {
        return allElements.get(groupPosition);
    }

    /**
     * Gets the data associated with the given child within the given group.
     *
     * @param groupPosition the position of the group that the child resides in
     * @param childPosition the position of the child with respect to other
     *                      children in the group
     * @return the data of the child
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when the group's element has no child elements, instead of indexing into a
        // missing list.
        Object result = null;
        Element element = allElements.get(groupPosition);
        if (element.hasChildElements()) {
            result = element.getChildElements().get(childPosition);
        }
        return result;
    }

    /**
     * Gets the number of group types.
     *
     * @return the number of group types
     */
    @Override
    public int getGroupTypeCount() {
        // Two types match the two group layouts: 0 is the summary row and 1 is the editable field
        // row, as chosen by getGroupType.
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are element hash codes, which is why hasStableIds returns false.
        return allElements.get(groupPosition).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Gives 0 when the group element has no children, so callers get an id without indexing a
        // missing list.
        long hashCode = 0;
        Element element = allElements.get(groupPosition);
        if (element.hasChildElements()) {
            hashCode = element.getChildElements().get(childPosition).hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Numbers get the numeric keyboard, emails get text with the email-address variation, and
     * every other type gets plain text.
     */
    private void setInputTypeFilter(EditText textField, ElementType elementType) {
        if (elementType.type == ElementType.Type.NUMBER) {
            textField.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (elementType.type == ElementType.Type.EMAIL) {
            textField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                    InputType.TYPE_CLASS_TEXT);
        } else {
            textField.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * Binds one editable row, either a group field row or a child row: sets the title, shows the
     * stored value masked where required, sets the card-type icon, and chooses between inline
     * editing and dialog editing.
     */
    protected void setHeaderViewData(ViewHolder headerView, Element parentElement, ElementType elementType) {
        headerView.lblTitle.setText(parentElement.getDisplayName());
        // get profile field data and set on UI
        if (headerView.txtValue != null) {
            // Resets enabled, focusable and the click listener first, because a recycled row may
            // still carry the settings of the element it showed before.
            headerView.txtValue.setEnabled(true);
            headerView.txtValue.setFocusable(true);
            headerView.txtValue.setOnClickListener(null);
        }

        // Fields not edited inline act as buttons: with no key listener and no focus, typing is
        // blocked and a tap opens the input dialog through onClick.
        if (!ElementType.isInlineEditingField(elementType)) {
            headerView.txtValue.setOnClickListener(this);
            headerView.txtValue.setKeyListener(null);
            headerView.txtValue.setFocusable(false);
        } else if (headerView.txtValue != null) {
            headerView.txtValue.setFocusable(true);
            // Inline fields save their text when they lose focus, through onFocusReceived, and use
            // the keyboard chosen from their element type.
            headerView.txtValue.setOnFocusChangeListener(onFocusReceived);
            setInputTypeFilter(headerView.txtValue, elementType);
        }

        // May be null when the profile has no value for this path.
        String fieldDataStr = profileStore.getData(parentElement.getPathKey());

        if (headerView.txtValue != null) {
            if (fieldDataStr != null) {
                // A masking value of -99 shows the raw stored value; any other value is passed
                // through Utils.maskValuesIfNecessary with the element's masking value.
                if (parentElement.getMaskingValue() != -99) {
                    String maskedStr = Utils.maskValuesIfNecessary(fieldDataStr, parentElement.getMaskingValue());
                    headerView.txtValue.setText(maskedStr);
                } else {
                    headerView.txtValue.setText(fieldDataStr);
                }
            } else {
                // A missing value is set as null, which clears text left over from a recycled row.
                headerView.txtValue.setText(fieldDataStr);
            }

            // The card-type icon is shown only on a non-empty credit card Type field with a known
            // type. Otherwise the drawable is cleared, so a recycled row does not keep an old icon.
            if (fieldDataStr != null && !fieldDataStr.isEmpty()
                    && parentElement.getPathKey().contains("CreditCards.CreditCard")
                    && parentElement.getPathKey().contains(".Type")) {
                // A result of 0 means no icon is known for this card type, so the drawable is
                // cleared.
                int res = ImageResourceLoader.getTinyImageResourceIdForCreditCardType(fieldDataStr);
                if (res != 0) {
                    Drawable d = mContext.getResources().getDrawable(res);
                    // Width and height are both 20 dp.
                    d.setBounds(0, 0, (int) com.quatalor.core.customviews.Utils.dp2px(mContext.getResources(), 20),
                            (int) com.quatalor.core.customviews.Utils.dp2px(mContext.getResources(), 20));
                    // setCompoundDrawables uses the bounds set above rather than the drawable's
                    // intrinsic size.
                    headerView.txtValue.setCompoundDrawables(d, null, null, null);
                } else {
                    headerView.txtValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                headerView.txtValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // Only MaterialEditText fields get the label, colors, size and font styling.
            if (headerView.txtValue instanceof MaterialEditText) {
                MaterialEditText textView = (MaterialEditText) headerView.txtValue;
                setMaterialTextProperties(parentElement.getDisplayName(), fieldDataStr, textView);
            }
        }
    }

    /**
     * Styles a MaterialEditText with the display name as both hint and floating label, pins the
     * label when a non-blank value is present, and applies fixed colors, 16-unit text size and the
     * regular font.
     */
    private void setMaterialTextProperties(String displayName, String fieldDataStr, MaterialEditText materialEditText) {
        if (fieldDataStr != null && fieldDataStr.trim().length() > 0) {
            materialEditText.setFloatingLabelAlwaysShown(true);
        }
        materialEditText.setTextColor(mContext.getResources().getColor(R.color.f_listview_profile_text));
        materialEditText.setMetTextColor(mContext.getResources().getColor(R.color.f_listview_profile_text));
        materialEditText.setHint(displayName);
        materialEditText.setFloatingLabelText(displayName);
        materialEditText.setFloatingLabelTextColor(mContext.getResources().getColor(R.color.f_txt_color_secondary));
        materialEditText.setBaseColor(mContext.getResources().getColor(R.color.f_teal_text_color));
        materialEditText.setPrimaryColor(mContext.getResources().getColor(R.color.f_listview_profile_underline_active));
        materialEditText.setMetHintTextColor(mContext.getResources().getColor(R.color.f_listview_profile_hint));
        materialEditText.setUnderlineColor(mContext.getResources().getColor(R.color.f_listview_profile_underline_inactive));
        materialEditText.setTextSize(16);
        FontUtility.getInstance().setCustomFont(mContext, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, materialEditText);
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, so the list never switches to an empty view, even when there
        // are no groups.
        return false;
    }

    /**
     * Gets the type of the specified group.
     *
     * @param groupIndex the position of the group for which the type should be
     *                   returned
     * @return the group type
     */
    @Override
    public int getGroupType(int groupIndex) {
        //Check if it is recursive type or not
        Element element = allElements.get(groupIndex);
        // Elements with child elements that are not of non-recursive type get the summary layout;
        // elements without children, non-recursive ones and null entries get the editable field
        // layout.
        if (element != null && element.hasChildElements()&&!element.isNonRecursiveType()) {
            return 0;
        }
        return 1;
    }

    /**
     * Hides the value text and the card image of a cached summary row; rows that use the field
     * layout are left unchanged.
     */
    private void setNextField(int groupPosition) {
        if (allGroupViews != null && allGroupViews.size() > groupPosition) {
            View view = allGroupViews.get(groupPosition);
            Object tag = view.getTag();
            if (tag instanceof ViewHolderLabel) {
                ViewHolderLabel holder = (ViewHolderLabel) tag;
                holder.lblValue.setVisibility(View.GONE);
                holder.lblImg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets a View that displays the given group. This View is only for the
     * group--the Views for the group's children will be fetched using
     * {@link #getChildView(int, int, boolean, View, ViewGroup)}.
     *
     * @param groupPosition the position of the group for which the View is
     *                      returned
     * @param isExpanded    whether the group is expanded or collapsed
     * @param convertView   the old view to reuse, if possible. You  check that
     *                      this view is non-null and of an appropriate type before
     *                      using. If it is not possible to convert this view to display
     *                      the correct data, this method can create a new view.
     * @param parent        the parent that this view will eventually be attached
     *                      to
     * @return the View corresponding to the group at the specified position
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // A convertView is passed only for the same group type, so its holder matches the layout
        // for this group.
        View v = convertView;
        Element parentElement = allElements.get(groupPosition);
        ElementType elementType = schema.getElementType(parentElement);

        int type = getGroupType(groupPosition);
        ViewHolder viewHolder = null;
        ViewHolderLabel viewHolderLabel = null;

        if (v == null) {
            switch (type) {
                case 0:
                    v = inflater.inflate(R.layout.f_row_profile_group1, parent, false);

                    viewHolderLabel = new ViewHolderLabel();
                    viewHolderLabel.lblTitle = (TextView) v.findViewById(R.id.txtField);
                    viewHolderLabel.lblValue = (TextView) v.findViewById(R.id.txtvalue);
                    viewHolderLabel.lblImg = (ImageView) v.findViewById(R.id.img_logo);
                    viewHolderLabel.containerView = (LinearLayout) v.findViewById(R.id.row_group2);
                    v.setTag(viewHolderLabel);
                    break;
                case 1: {
                    v = inflater.inflate(R.layout.f_row_profile_group2, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.lblTitle = (TextView) v.findViewById(R.id.txtField);
                    viewHolder.txtValue = (EditText) v.findViewById(R.id.txtField2);
                    viewHolder.containerView = (LinearLayout) v.findViewById(R.id.row_group2);
                    viewHolder.lblImg = (ImageView) v.findViewById(R.id.img_logo);
                    v.setTag(viewHolder);
                    break;
                }
            }
        }

        // The row is cached under its position on every bind; a recycled view can also remain
        // cached under an earlier position until that position is bound again.
        allGroupViews.put(groupPosition, v);

        // Set data depending on the profile field type.
        Object holder = v.getTag();

        if (holder instanceof ProfileDetailedAdapter.ViewHolder) {
            viewHolder = (ProfileDetailedAdapter.ViewHolder) holder;
            // The group row's id, next-focus id and tag are assigned on every bind, so a recycled
            // row points at the group it now shows.
            viewHolder.txtValue.setId(groupPosition);
            // Group field ids equal their group positions, so next-focus points at the field of
            // the following group.
            viewHolder.txtValue.setNextFocusDownId(groupPosition + 1);
            // The tag marks a group field, with child position 0, and is read by the focus,
            // editor-action and click handlers.
            viewHolder.txtValue.setTag(new HelperElement(true, parentElement,
                    groupPosition, 0));
            setHeaderViewData(viewHolder, parentElement, elementType);
        } else if (holder instanceof ViewHolderLabel) {

            List<String> viewStr = new ArrayList<>();

            viewHolderLabel = (ViewHolderLabel) holder;
            viewHolderLabel.lblTitle.setText(parentElement.getDisplayName());
            // Collapsed credit-card summaries show a card-type icon taken from the last child
            // whose path ends in ".Type"; expanded ones and all other summaries hide the image.
            if(parentElement.getPathKey().contains("CreditCards.CreditCard") && !isExpanded) {
                String creditCardType = null;
                List<Element> childElements = parentElement.getChildElements();
                for(Element e : childElements){
                    if(e.getPathKey().endsWith(".Type")) {
                        creditCardType = profileStore.getData(e.getPathKey());
                    }
                }
                ImageResourceLoader.setTinyImageResourceIdForCreditCardType(viewHolderLabel.lblImg, creditCardType);
                viewHolderLabel.lblImg.setVisibility(View.VISIBLE);
            } else {
                viewHolderLabel.lblImg.setVisibility(View.GONE);
            }

            // For an array entry shown as its own group, the title gets a 1-based number; an index
            // of 0 extracted from the path key gives "Name 1".
            if (parentElement.isFieldArray() && !parentElement.isArrayElement()) {

                int arrayIndex = PopArrayManager.extractIndex(parentElement.getPathKey());

                viewHolderLabel.lblTitle.setText(parentElement.getDisplayName() +
                        " " + (arrayIndex + 1));

                travelThroughElementHierarchy(parentElement, viewStr);
            } else if (parentElement.isArrayElement()) {
                travelThroughFirstArrayElement(parentElement, viewStr);
            } else {
                travelThroughElementHierarchy(parentElement, viewStr);
            }

            // With no values collected the joined string is null, which clears the summary text.
            String dataStr = convertStringListToString(viewStr);
            viewHolderLabel.lblValue.setText(dataStr);
        }
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View v = convertView;

        //Get the element from allElement array list and then get Child element
        Element parentElement = allElements.get(groupPosition);
        // Assumes the group element has child elements, since getChildrenCount reported rows for
        // it.
        Element childElement = parentElement.getChildElements().get(childPosition);
        ElementType elementType = schema.getElementType(childElement);

        ViewHolder viewHolder = null;

        if (v == null) {
            v = inflater.inflate(R.layout.f_row_profile_children1, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.lblTitle = (TextView) v.findViewById(R.id.txtField);
            viewHolder.txtValue = (EditText) v.findViewById(R.id.txtField2);
            viewHolder.lblImg = (ImageView) v.findViewById(R.id.img_logo);
            v.setTag(viewHolder);
        } else {
            // There is only one child layout, so every recycled child row already carries a
            // ViewHolder.
            viewHolder = (ProfileDetailedAdapter.ViewHolder) v.getTag();
        }

        // Child ids start above the range used by group rows, whose ids are their group positions,
        // and each group has its own block of 1000. Example with 5 groups, group 1, child 0:
        // 5*2 + 1*1000 + 0 = 1010, and next-focus points to 1011.
        viewHolder.txtValue.setId(getGroupCount() * 2 +
                groupPosition * 1000 + childPosition);
        viewHolder.txtValue.setNextFocusDownId(getGroupCount() * 2 +
                groupPosition * 1000 + childPosition + 1);
        viewHolder.txtValue.setTag(new HelperElement(false, childElement,
                groupPosition, childPosition));

        // Each group gets its own map from child position to row, created the first time one of
        // its rows is bound; next-field navigation reads rows from here.
        HashMap<Integer, View> allChilds = allChildViews.get(groupPosition);
        if (allChilds == null) {
            allChilds = new HashMap<>();
            allChilds.put(childPosition, v);
            allChildViews.put(groupPosition, allChilds);
        } else {
            allChilds.put(childPosition, v);
            allChildViews.put(groupPosition, allChilds);
        }

        // Child rows are bound by the same code as editable group rows, so masking, icons and
        // inline or dialog editing behave alike.
        setHeaderViewData(viewHolder, childElement, elementType);
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, which navigation needs to call setSelectedChild.
        return true;
    }

    /**
     * Packs the element, an optional second element, the element type and the current value into
     * the dialog's arguments under the keys "element", "elementlist", "elementtype" and
     * "elementvalue"; "elementlist" is left out when no second element is given.
     */
    private InputFragmentDialog getInputDialog(Element parentElement, Element currentElement,
                                               ElementType elementType, String value) {
        final Bundle b = new Bundle();
        b.putSerializable("element", parentElement);
        if (currentElement != null) {
            b.putSerializable("elementlist", currentElement);
        }
        b.putSerializable("elementtype", elementType);
        b.putString("elementvalue", value);

        final InputFragmentDialog d = new InputFragmentDialog();
        d.setArguments(b);

        return d;
    }

    @Override
    public void onClick(View v) {
        // Views without a HelperElement tag are ignored; for tagged ones, the clicked field is
        // remembered before its picker launches, so moveToNextField later continues from it.
        if (v.getTag() instanceof HelperElement) {
            HelperElement helperElement = (HelperElement) v.getTag();
            currentElement = helperElement;
            Element parentElement = helperElement.getElement();
            launchPicker(parentElement);
        }
    }

    /*
     * Function to launch input picker for the user to edit the
     * profile value.
     */
    private void launchPicker(Element element) {
        // The raw stored value, not the masked display text, is handed to the dialog.
        String fieldValue = profileStore.getData(element.getPathKey());
        ElementType elementType = schema.getElementType(element);
        if (!ElementType.isInlineEditingField(elementType)) {
            // Inline-editable fields get no dialog here; their editing happens in the row itself.
            if (frag == null) {
                frag = getInputDialog(element, null, elementType, fieldValue);
                if (frag != null && baseFragment != null) {
                    frag.setTargetFragment(baseFragment, 0);
                    // baseFragment is set as the target with request code 0, and the dialog is
                    // shown under the tag "inputdialog".
                    frag.show(baseFragment.getFragmentManager(), "inputdialog");
                }
            } else if (frag != null && !frag.isVisible()) {
                frag = getInputDialog(element, null, elementType, fieldValue);
                if (frag != null && baseFragment != null) {
                    frag.setTargetFragment(baseFragment, 0);
                    frag.show(baseFragment.getFragmentManager(), "inputdialog");
                }
            }
        }
    }

    /**
     * This function is for travelling the first element in the array and get all
     * non array child elements and add to the viewStr
     */
    protected void travelThroughFirstArrayElement(final Element parentElement, final List<String> viewStr) {
        //To read array element do the following
        if (parentElement.getFirstChildElement() != null) {
            // The first child element is the array's template, and readFirstArrayElement turns it
            // into the first stored entry; a null result adds nothing to the summary.
            Element parent = popArrayManager.readFirstArrayElement(
                    parentElement.getFirstChildElement());
            if (parent != null) {
                travelThroughElementHierarchy(parent, viewStr);
            }
        }
    }

    /**
     * Travels through all the hierarchy of the child elements to fetch some important value
     * and set it
     */
    protected void travelThroughElementHierarchy(final Element parentElement, final List<String> viewStr) {
        // The loop index of the child, used as the array index when a path is built for an array
        // child below.
        int count = 0;
        List<Element> allChilds = parentElement.getChildElements();
        for (Element child : allChilds) {
            ElementType childType = schema.getElementType(child);
            if (shouldShowLeafView(child, childType)) {
                String pathKey = child.getPathKey();
                // Inside an array element, an array child's path gets the loop index inserted
                // after the parent path; for parent "A" and child "A.B" at index 2 the key becomes
                // "A[2].B".
                if (child.isFieldArray() && parentElement.isArrayElement()) {
                    String lastKey = child.getPathKey()
                            .substring(parentElement.getPathKey().length());
                    pathKey = parentElement.getPathKey() + "[" + count + "]" + lastKey;
                }

                String value = profileStore.getData(pathKey);
                // The same -99 rule as in setHeaderViewData: any other masking value is applied
                // before the value is added to the summary.
                if (child.getMaskingValue() != -99) {
                    value = Utils.maskValuesIfNecessary(value, child.getMaskingValue());
                }

                // Null and empty values are skipped, so they take no slot in the summary.
                if (value != null && value.length() > 0) {
                    viewStr.add(value);
                }
            } else {
                // Non-leaf children are searched recursively and fill the same list, so the
                // four-value limit counts across all levels.
                travelThroughElementHierarchy(child, viewStr);
            }

            // Stops once four values are collected; because every level checks after each child, a
            // summary never holds more than four values.
            if (viewStr.size() >= 4) {
                break;
            }
            count++;
        }
    }

    /**
     * Joins the values with single spaces, for example ["A", "B"] gives "A B"; an empty list gives
     * null.
     */
    protected String convertStringListToString(List<String> viewStr) {
        String dataStr = null;
        for (String value : viewStr) {
            if (dataStr == null) {
                dataStr = value;
            } else {
                dataStr += " " + value;
            }
        }
        return dataStr;
    }

    protected boolean shouldShowLeafView(Element childElement, ElementType childType) {

        // Dates, month-years and images count as leaves even when they have child elements, so
        // their stored value is shown rather than their parts; any other element is a leaf only
        // when it has no children.
        return (childType.type.equals(ElementType.Type.DATE)
                || childType.type.equals(ElementType.Type.MONTHYEAR)
                || childType.type.equals(ElementType.Type.IMAGE)
                || !childElement.hasChildElements());
    }

    public void setAdapterData(List<Element> allElements) {
        // Null or empty lists are ignored and the current elements are kept; setAllData replaces
        // the list without this check.
        if (allElements != null && allElements.size() > 0) {
            this.allElements = allElements;
        }
    }

    /**
     * Hides the value text and the card image of a cached summary row; rows that use the field
     * layout are left unchanged.
     */
    public void hideGroupLabel(int position) {
        if (allGroupViews != null && allGroupViews.size() > position) {
            View view = allGroupViews.get(position);
            Object tag = view.getTag();
            if (tag instanceof ViewHolderLabel) {
                ViewHolderLabel holder = (ViewHolderLabel) tag;
                holder.lblValue.setVisibility(View.GONE);
                holder.lblImg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the value text and the card image of a cached summary row again; the image is made
     * visible whether or not it holds an icon.
     */
    public void showGroupLabel(int position) {
        if (allGroupViews != null && allGroupViews.size() > position) {
            View view = allGroupViews.get(position);
            Object tag = view.getTag();
            if (tag instanceof ViewHolderLabel) {
                ViewHolderLabel holder = (ViewHolderLabel) tag;
                holder.lblValue.setVisibility(View.VISIBLE);
                holder.lblImg.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setAllData(List<Element> allElements) {
        // Replaces the elements as given, including null or empty lists.
        this.allElements = allElements;
    }

    /**
     * Continues navigation from currentElement while shouldMoveNext is set: an inline-editable
     * next field is selected, focused and given the keyboard, while any other field has its dialog
     * opened through onClick.
     */
    public void moveToNextField() {
        if (shouldMoveNext && currentElement != null) {
            if (currentElement.isGroupField()) {
                int groupPos = currentElement.getGroupPos();
                if (groupPos + 1 < getGroupCount()) {
                    View nextView = allGroupViews.get(groupPos + 1);
                    Object tag = nextView == null ? null : nextView.getTag();
                    if (tag instanceof ViewHolder) {
                        ViewHolder holder = (ViewHolder) tag;
                        if (holder.txtValue.getTag() instanceof HelperElement) {
                            HelperElement targetElement = (HelperElement) holder.txtValue.getTag();
                            if (ElementType.isInlineEditingField(schema.getElementType(targetElement.getElement()))) {
                                mListView.setSelection(targetElement.getGroupPos());
                                holder.txtValue.requestFocus();
                                GeneralUtilities.showKeybard(mContext, holder.txtValue);
                                shouldMoveNext = true;
                            } else {
                                onClick(holder.txtValue);
                                shouldMoveNext = true;
                            }
                        }
                    }
                } else {
                    // At the last group, currentElement is cleared so later calls do nothing until
                    // another field is clicked.
                    currentElement = null;
                }
            } else {
                int childPos = currentElement.getChildPos();
                int groupPos = currentElement.getGroupPos();
                // Navigation stays inside the current group; past its last child the chain stops.
                if (childPos + 1 < getChildrenCount(groupPos)) {
                    // The next child's row comes from the cache filled in getChildView; a row that
                    // is not built yet is left alone.
                    View nextView = allChildViews.get(groupPos).get(childPos + 1);
                    Object tag = nextView == null ? null : nextView.getTag();
                    if (tag instanceof ViewHolder) {
                        ViewHolder holder = (ViewHolder) tag;
                        if (holder.txtValue.getTag() instanceof HelperElement) {
                            HelperElement targetElement = (HelperElement) holder.txtValue.getTag();
                            if (ElementType.isInlineEditingField(schema.getElementType(targetElement.getElement()))) {
                                mListView.setSelectedChild(targetElement.getGroupPos(),
                                        targetElement.getChildPos(), true);
                                holder.txtValue.requestFocus();
                                GeneralUtilities.showKeybard(mContext, holder.txtValue);
                                shouldMoveNext = true;
                            } else {
                                onClick(holder.txtValue);
                                shouldMoveNext = true;
                            }
                        }
                    }
                } else {
                    // At the last child of the group, currentElement is cleared so later calls do
                    // nothing until another field is clicked.
                    currentElement = null;
                }
            }
        }
    }

    /**
     * Views of an editable row, used by both group field rows and child rows; containerView is
     * only filled for group rows.
     */
    static public class ViewHolder {
        public TextView lblTitle;
        public EditText txtValue;
        public LinearLayout containerView;
        public ImageView lblImg;
    }

    /**
     * Views of a group summary row: title, joined value text, card-type image and the row
     * container.
     */
    static public class ViewHolderLabel {
        public TextView lblTitle;
        public TextView lblValue;
        public LinearLayout containerView;
        public ImageView lblImg;
    }

}
