/*
 * Drives the approve screen that follows the PIN, and checks the edits it makes to the working
 * copy the fill returns. The edits are a date picked in its dialog, an empty home address found by
 * lookup or copied from the postal one, and a second email chosen over the first. Each test saves
 * a profile and opens the screen with the form below. It then edits through the screen's views and
 * dialogs, and checks both TempProfileStore and the payload the finished activity hands back.
 */
package com.quatalor.embedded.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.profile.adapter.HelperElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApproveScreenTest extends FillFlowTest {

    /**
     * Splices three fields into the base form by replacing its only "]," (the end of the fields
     * array), so the fields run fname, email, dob, street, city at indexes 0 to 4;
     * filled(activity, 3) and filled(activity, 4) below depend on that order.
     */
    private static final String FORM = FillFlowTest.FORM.replace("],", ","
            + "{\"name\":\"dob\",\"label\":\"Date of birth\",\"autocomplete\":\"bday\"},"
            + "{\"name\":\"street\",\"label\":\"Street address\",\"autocomplete\":\"street-address\"},"
            + "{\"name\":\"city\",\"label\":\"City\",\"autocomplete\":\"address-level2\"}],");

    @Test
    public void dateEditedThenEmptyFieldsCompletedWithAnAddressLookup() throws Exception {
        saveProfile("1234", "PersonalDetails.FirstName", "Ada");
        FESDKMainActivity activity = openApproveScreen(FORM, "1234");
        FragmentManager fragments = activity.getSupportFragmentManager();

        // The date field is found by the HelperElement in its tag whose path key is the birth
        // date, not by its text, since the field starts empty.
        find(activity.findViewById(R.id.main_container), v -> v instanceof EditText && v.getTag() instanceof HelperElement
                && "PersonalDetails.BirthDate".equals(((HelperElement) v.getTag()).getElement().getPathKey())).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months count from zero, so 10 is November: the working copy reads 05-11-1990,
        // and the payload later splits this into a month of 11.
        picker.updateDate(1990, 10, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05-11-1990", working("PersonalDetails.BirthDate"));

        // The home address is empty: "don't ask again", then go back and look it up.
        activity.findViewById(R.id.f_fill_button).performClick();
        // Fields the profile cannot fill raise this dialog instead of finishing; ticking its
        // checkbox turns the empty-fields prompt off in AppPreferenceStore, which the last
        // assertion checks.
        AlertDialog emptyFields = ShadowAlertDialog.getLatestAlertDialog();
        emptyFields.findViewById(R.id.schema_fill_checkbox).performClick();
        emptyFields.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button leaves the list of incomplete fields, where tapping the home address
        // row opens the lookup dialog under the tag inputdialog.
        tapRow(fragments.findFragmentByTag("FillrIncompleteFieldsFragment").getView(), "Enter your Home Address");
        View lookup = fragments.findFragmentByTag("inputdialog").getView();
        ((EditText) lookup.findViewById(R.id.fillflow_address_text)).setText("12 King George Road, Sydney, NSW 2000");
        lookup.findViewById(R.id.fillflow_address_lookup).performClick();
        // The lookup is answered through the API server, so the looper is run until the street
        // name reaches the working copy.
        waitUntil(() -> working("AddressDetails.HomeAddress.StreetName") != null);

        // Cancel leaves the address step for the approve screen; the second fill then finishes
        // with no dialog to dismiss.
        activity.findViewById(R.id.f_cancel_button).performClick();
        idle();
        activity.findViewById(R.id.f_fill_button).performClick();
        assertFinished(activity, Activity.RESULT_OK);
        assertEquals("11", payload(activity).getString("PersonalDetails.BirthDate.Month"));
        assertEquals("King George Road", filled(activity, 3));
        assertEquals("Sydney", filled(activity, 4));
        assertFalse(new AppPreferenceStore(context).isEmptyFieldsNotify());
    }

    @Test
    public void addressCopiedAndArrayEntryPickedForTheFill() throws Exception {
        saveProfile("1234", "PersonalDetails.FirstName", "Ada", "ContactDetails.Emails.Count", "2",
                "ContactDetails.Emails.Email[0].Address", "ada@example.com",
                "ContactDetails.Emails.Email[1].Address", "ada@work.example",
                "AddressDetails.PostalAddress.StreetName", "Baker Street");
        FESDKMainActivity activity = openApproveScreen(FORM, "1234");
        FragmentManager fragments = activity.getSupportFragmentManager();
        View approve = activity.findViewById(R.id.main_container);

        // The empty home address, typed in by hand, takes the postal one's values.
        tapRow(approve, "Baker Street");
        // Tapping the postal address row opens an entry list; list is kept because the paste
        // button is searched for in it after the manual entry.
        View list = fragments.findFragmentByTag("ArraySelection2FragmentTag").getView();
        tapRow(list, "Home Address");
        fragments.findFragmentByTag("inputdialog").getView().findViewById(R.id.fillflow_address_manual).performClick();
        idle();
        // The predicate takes the paste button that is visible, and clickOnItem(0) picks the first
        // source offered, here the postal address whose street is then checked.
        find(list, v -> v.getId() == R.id.paste_from_btn && v.getVisibility() == View.VISIBLE).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Baker Street", working("AddressDetails.HomeAddress.StreetName"));
        activity.findViewById(R.id.f_cancel_button).performClick();
        idle();

        tapRow(approve, "ada@example.com");
        tapRow(fragments.findFragmentByTag("ArraySelection2FragmentTag").getView(), "ada@work.example");
        // Picking the second email is remembered as index 1 for the form's domain and the email
        // array path, and the fill then returns that entry for field 1.
        assertEquals(1, new AppPreferenceStore(context).getArrayIndex("shop.example", "ContactDetails.Emails.Email"));
        activity.findViewById(R.id.f_fill_button).performClick();
        // The fill raises a dialog here, whose positive button lets it finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFinished(activity, Activity.RESULT_OK);
        assertEquals("ada@work.example", filled(activity, 1));
    }

    /**
     * Reads the working copy the approve screen edits, not the saved profile, so edits show here
     * before any fill.
     */
    private String working(String key) {
        return TempProfileStore.getInstance(context).getData(key);
    }
}
