package com.quatalor.browsersdk.adapters;

import android.app.Activity;
import android.widget.EditText;

import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.utilities.FontUtility;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

/**
 * Row helpers for the SDK adapters: value summaries read from the working profile
 * (TempProfileStore), so they show edits not yet stored, and field styling.
 */
public class AdapterPlumbing {

    private Activity mActivity;
    private Schema schema;
    private TempProfileStore tempProfileStore;

    public AdapterPlumbing(Activity activity) {
        mActivity = activity;
        schema = Schema_.getInstance_(activity);
        tempProfileStore = TempProfileStore.getInstance(activity);
    }

    /**
     * Collects the non-empty values below parent, masked where the element asks, and stops at
     * four. Date, month-year and image elements count as one value.
     */
    public void travelThroughElementHierarchy(Element parent, List<String> values) {
        for (Element child : parent.getChildElements()) {
            if (child.isNonRecursiveType() || !child.hasChildElements()) {
                String value = tempProfileStore.getData(child.getPathKey());
                if (value != null && child.getMaskingValue() != -99) {
                    value = Utils.maskValuesIfNecessary(value, child.getMaskingValue());
                }
                if (value != null && value.length() > 0) {
                    values.add(value);
                }
            } else {
                travelThroughElementHierarchy(child, values);
            }
            if (values.size() >= 4) {
                break;
            }
        }
    }

    /**
     * Summarises an array element by its first entry.
     */
    public void travelThroughFirstArrayElement(Element parent, List<String> values) {
        if (parent.getFirstChildElement() != null) {
            List<Element> entries = tempProfileStore.readAllArrayElemetsForNameSpace(
                    parent.getFirstChildElement());
            if (entries.size() > 0) {
                travelThroughElementHierarchy(entries.get(0), values);
            }
        }
    }

    /**
     * Joins the values with single spaces; an empty list gives null.
     */
    public String convertStringListToString(List<String> values) {
        String text = null;
        for (String value : values) {
            text = (text == null ? value : text + " " + value);
        }
        return text;
    }

    public void setMaterialTextProperties(String label, String value, MaterialEditText field) {
        if (value != null && value.trim().length() > 0) {
            field.setFloatingLabelAlwaysShown(true);
        }
        field.setTextColor(mActivity.getResources().getColor(R.color.f_listview_profile_text));
        field.setMetTextColor(mActivity.getResources().getColor(R.color.f_listview_profile_text));
        field.setHint(label);
        field.setFloatingLabelText(label);
        field.setFloatingLabelTextColor(mActivity.getResources().getColor(R.color.f_txt_color_secondary));
        field.setBaseColor(mActivity.getResources().getColor(R.color.f_teal_text_color));
        field.setPrimaryColor(mActivity.getResources().getColor(R.color.f_listview_profile_underline_active));
        field.setMetHintTextColor(mActivity.getResources().getColor(R.color.f_listview_profile_hint));
        field.setUnderlineColor(mActivity.getResources().getColor(R.color.f_listview_profile_underline_inactive));
        field.setTextSize(16);
        FontUtility.getInstance().setCustomFont(mActivity, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, field);
    }

    /**
     * Shows value, as a locale date or masked where the element asks, and labels the field. A null
     * value leaves the text as it is.
     */
    public void setInputFieldProperties(Element e, EditText field, String value) {
        if (value != null) {
            if (e.isNonRecursiveType()) {
                value = CalendarConverter.getLocaleFormattedDate(value, schema.getElementType(e), mActivity);
            } else if (e.getMaskingValue() != -99) {
                value = Utils.maskValuesIfNecessary(value, e.getMaskingValue());
            }
            field.setText(value);
        }
        if (field instanceof MaterialEditText) {
            setMaterialTextProperties(e.getDisplayName(), field.getText().toString(), (MaterialEditText) field);
        } else {
            field.setHint(e.getDisplayName());
            FontUtility.getInstance().setCustomFont(mActivity, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, field);
        }
    }
}
