/*
 * An expandable-list adapter for search results that reuses the data and helpers of
 * ProfileDetailedAdapter but builds each group row in one of three layouts. Array elements get an
 * "add" row, elements with children that are not non-recursive get a label row summarising their
 * children, and all others get an editable row. getGroupType applies the same three-way test and
 * returns 0, 1 or 2, so a recycled convertView always carries a matching holder tag. getGroupView
 * inflates and tags a holder only when no view is recycled, then binds by the tag's class.
 */
package com.quatalor.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.profile.adapter.HelperElement;
import com.quatalor.profile.adapter.ProfileDetailedAdapter;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.arrays.PopArrayManager;

public class FSearchResultAdapter extends ProfileDetailedAdapter {

    /**
     * Constructor for the adapter. Accepts the params and passes them on.
     */
    public FSearchResultAdapter(Context context, List<Element> elements, BaseFragment baseFragment, ExpandableListView listView) {
        super(context, elements, baseFragment, listView);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ArrayViewHolder arrayViewHolder;
        ViewHolderLabel viewHolderLabel;
        ViewHolder viewHolder;

        // The element may be null; a null element fails both checks below and gets the editable
        // layout, which matches type 2 in getGroupType.
        Element element = allElements.get(groupPosition);
        ElementType elementType = schema.getElementType(element);

        // The branch order must match getGroupType, because a recycled view is bound by its tag,
        // not by the element.
        if (null == convertView) {
            if (null != element && element.isArrayElement()) {
                convertView = inflater.inflate(R.layout.f_layout_array_add, parent, false);
                arrayViewHolder = new ArrayViewHolder();
                arrayViewHolder.containerView = (RelativeLayout) convertView.findViewById(R.id.f_txt_rl_addLabel);
                arrayViewHolder.lblTitle = (TextView) convertView.findViewById(R.id.f_txtArrayAddLabel);
                convertView.setTag(arrayViewHolder);
            } else if (null != element && element.hasChildElements() && !element.isNonRecursiveType()) {
                convertView = inflater.inflate(R.layout.f_row_profile_group1, parent, false);
                viewHolderLabel = new ViewHolderLabel();
                viewHolderLabel.lblTitle = (TextView) convertView.findViewById(R.id.txtField);
                viewHolderLabel.lblValue = (TextView) convertView.findViewById(R.id.txtvalue);
                viewHolderLabel.containerView = (LinearLayout) convertView.findViewById(R.id.row_group2);
                convertView.setTag(viewHolderLabel);
            } else {
                convertView = inflater.inflate(R.layout.f_row_profile_group2, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.lblTitle = (TextView) convertView.findViewById(R.id.txtField);
                viewHolder.txtValue = (EditText) convertView.findViewById(R.id.txtField2);
                viewHolder.containerView = (LinearLayout) convertView.findViewById(R.id.row_group2);
                convertView.setTag(viewHolder);
            }
        }

        // Records the view for this group position in the inherited map, replacing any view stored
        // earlier for that position.
        allGroupViews.put(groupPosition, convertView);
        Object tag = convertView.getTag();
        if (tag instanceof ArrayViewHolder) {
            arrayViewHolder = (ArrayViewHolder) tag;
            if (null != element) {
                String title = element.getDisplayName();
                // The add_array string is formatted with the element's display name.
                arrayViewHolder.lblTitle.setText(mContext.getString(R.string.add_array, title));
            }
        } else if (tag instanceof ViewHolder) {
            viewHolder = (ViewHolder) tag;
            // The tag tells the focus and click handlers which profile key this row edits.
            viewHolder.txtValue.setTag(new HelperElement(true, element, groupPosition, 0));
            // The inherited setHeaderViewData fills the title and value, using the element type
            // looked up above.
            setHeaderViewData(viewHolder, element, elementType);
        } else if (tag instanceof ViewHolderLabel) {
            ArrayList<String> list = new ArrayList<>();
            viewHolderLabel = (ViewHolderLabel) tag;
            if (null != element) {
                viewHolderLabel.lblTitle.setText(element.getDisplayName());

                // Entries of an array field are numbered from the index in their path key, shown
                // one-based: an extracted index 0 appears as the display name followed by " 1".
                if (element.isFieldArray() && !element.isArrayElement()) {
                    int index = PopArrayManager.extractIndex(element.getPathKey());
                    viewHolderLabel.lblTitle.setText(element.getDisplayName() + " " + (index + 1));
                }

                // The strings collected from the element's hierarchy are joined into the single
                // value line under the title.
                travelThroughElementHierarchy(element, list);
                viewHolderLabel.lblValue.setText(convertStringListToString(list));
            }
        }
        return convertView;
    }

    @Override
    public int getGroupType(int parentPosition) {
        // Same test order as getGroupView, which is what keeps the view types and the tags in
        // line.
        Element element = allElements.get(parentPosition);
        if (null != element && element.isArrayElement()) {
            return 0;
        } else if (null != element && element.hasChildElements() && !element.isNonRecursiveType()) {
            return 1;
        }

        return 2;
    }

    /**
     * Holds the views of the "add" row that is used for array elements.
     */
    public static class ArrayViewHolder {

        public TextView lblTitle;
        public RelativeLayout containerView;
    }
}
