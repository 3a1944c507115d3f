package com.quatalor.browsersdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.quatalor.browsersdk.model.TempProfileStore;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import net.nordedex.BaseProfileStore;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

/**
 * Picker for the fields not typed in: a date, a month and year, or an item of a list. The picked
 * value goes to the target fragment's onActivityResult as "element.value", with the element's
 * path as "element.key" and the element as "element".
 */
public class InputFragmentDialog extends DialogFragment {

    protected Element element = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        element = (Element) args.getSerializable("element");
        ElementType elementType = (ElementType) args.getSerializable("elementtype");
        String value = args.getString("elementvalue");
        value = (value == null ? "" : value);

        if (elementType.type == ElementType.Type.DATE || elementType.type == ElementType.Type.MONTHYEAR) {
            final boolean monthYear = elementType.type == ElementType.Type.MONTHYEAR;
            Calendar calendar = monthYear ? CalendarConverter.fromMonthYear(value) : CalendarConverter.from(value);
            return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // Stored as DD-MM-YYYY, or MM-YYYY for a month and year.
                    onValuePicked(monthYear ? String.format(Locale.US, "%02d-%04d", month + 1, year)
                            : String.format(Locale.US, "%02d-%02d-%04d", day, month + 1, year));
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        final String[] items = elementType.getListItems();
        return new AlertDialog.Builder(getActivity())
                .setTitle(element.getDisplayName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onValuePicked(items[which]);
                    }
                })
                .create();
    }

    /**
     * Stores the value where this dialog's screens keep it, then hands it to the target.
     */
    protected void onValuePicked(String value) {
        storeValue(value);
        Intent data = new Intent();
        data.putExtra("element.value", value);
        data.putExtra("element.key", element.getPathKey());
        data.putExtra("element", element);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    /**
     * The SDK adapter stores plain values itself but not dates, so a date goes to the working
     * profile here.
     */
    protected void storeValue(String value) {
        if (element.isNonRecursiveType()) {
            storeDate(TempProfileStore.getInstance(getActivity()), value);
        }
    }

    /**
     * Stores a date's whole value and its Day, Month and Year fields.
     */
    protected void storeDate(BaseProfileStore store, String value) {
        TempProfileStore temp = TempProfileStore.getInstance(getActivity());
        store.setData(element.getPathKey(), value);
        Schema schema = Schema_.getInstance_(getActivity());
        Element date = element;
        // An approve-screen element has no children left, so they come from the schema.
        if (!date.hasChildElements()) {
            date = schema.getElement(element.getPathKey()).clone();
            int index = PopArrayManager.extractIndex(element.getPathKey());
            if (index >= 0) {
                date.alterPathForArrays(date, index);
            }
        }
        Map<String, String> parts = temp.subFieldValuesForField(schema, date, value);
        for (Map.Entry<String, String> part : parts.entrySet()) {
            store.setData(part.getKey(), part.getValue());
        }
    }
}
