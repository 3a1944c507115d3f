/*
 * Runs whole fills from a browser intent to the activity's result: one fill that returns profile
 * values, and four ways it is seen to end cancelled. Those are a form with no usable fields,
 * cancel on the approve screen, a wrong secret and an unreachable server. Each cancelled path
 * closes the dialog it shows, checked by its message, before the result is read.
 */
package com.quatalor.embedded.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.quatalor.apistub.ApiServer;
import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FillTest extends FillFlowTest {

    @Test
    public void pinUnlocksTheProfileAndFillReturnsItsValues() throws Exception {
        saveProfile("1234", "PersonalDetails.FirstName", "Ada", "ContactDetails.Emails.Count", "1",
                "ContactDetails.Emails.Email[0].Address", "ada@example.com", "CreditCards.Count", "1",
                "CreditCards.CreditCard[0].Expiry", "03-2028");
        // Collects every "history-changed" broadcast sent through LocalBroadcastManager, so the
        // test can check that one fill sends exactly one.
        final ArrayList<Intent> history = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                history.add(intent);
            }
        }, new IntentFilter("history-changed"));

        // Adds a card-expiry field at index 2, after fname and email, by replacing the form's only
        // "]," with the extra entry.
        FESDKMainActivity activity = openApproveScreen(FORM.replace("],", ",{\"name\":\"ccexp\",\"autocomplete\":\"cc-exp\"}],"), "1234");
        assertEquals("25", text(activity, R.id.keystroke_count));
        activity.findViewById(R.id.f_fill_button).performClick();
        idle();

        assertFinished(activity, Activity.RESULT_OK);
        assertEquals("Ada", filled(activity, 0));
        assertEquals("ada@example.com", filled(activity, 1));
        // The expiry is saved as one value, 03-2028, but the payload carries month and year under
        // separate keys, 03 and 2028.
        assertEquals("03", payload(activity).getString("CreditCards.CreditCard.Expiry.Month"));
        assertEquals("2028", payload(activity).getString("CreditCards.CreditCard.Expiry.Year"));
        assertEquals(1, history.size());
        // Robolectric records started services rather than running them; the next one started
        // carries the filled flag as true.
        assertEquals(true, shadowOf(activity.getApplication()).getNextStartedService()
                .getBooleanExtra("PerformanceStatsServiceFilled", false));
    }

    @Test
    public void formWithoutFieldsIsExplainedAndEndsCancelled() throws Exception {
        saveProfile("1234", "PersonalDetails.FirstName", "Ada");
        // The only field has a label but no autocomplete, and the flow reports that no fields were
        // detected.
        FESDKMainActivity activity = openApproveScreen("{\"fields\":[{\"name\":\"q\",\"label\":\"Search\"}]}", "1234");
        closeDialogSaying(R.string.no_fields_detected_message);
        assertCancelledWithStats(activity);
    }

    @Test
    public void cancelOnTheApproveScreenEndsCancelled() throws Exception {
        saveProfile("1234", "PersonalDetails.FirstName", "Ada");
        FESDKMainActivity activity = openApproveScreen(FORM, "1234");
        activity.findViewById(R.id.f_cancel_button).performClick();
        assertCancelledWithStats(activity);
    }

    @Test
    public void wrongSecretShowsTheUnauthorisedDialog() throws Exception {
        // Saves only the PIN and its preferences, with no profile values.
        saveProfile("1234");
        FESDKMainActivity activity = start(browserIntent(FORM, "not the secret"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        closeDialogSaying(R.string.unauth_dialog_body);
        assertFinished(activity, Activity.RESULT_CANCELED);
    }

    @Test
    public void unreachableServerShowsTheFailedDialog() throws Exception {
        saveProfile("1234");
        // Port 1 on the loopback address; the property is set back once the dialog shows, since
        // later tests in this class share the server set up once per class.
        System.setProperty("quatalor.api.url", "http://127.0.0.1:1");
        FESDKMainActivity activity = start(browserIntent(FORM, ApiServer.SECRET));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.setProperty("quatalor.api.url", server.getBaseUrl());
        closeDialogSaying(R.string.failed_fill_dialog_body);
        assertFinished(activity, Activity.RESULT_CANCELED);
    }

    private void closeDialogSaying(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertCancelledWithStats(Activity activity) {
        assertFinished(activity, Activity.RESULT_CANCELED);
        // The default is true so a service started without the flag fails the check, as the fill
        // test's default of false does the other way.
        assertEquals(false, shadowOf(activity.getApplication()).getNextStartedService()
                .getBooleanExtra("PerformanceStatsServiceFilled", true));
    }
}
