/*
 * Covers the PIN screens of FESDKMainActivity: the first-run dialog with its terms link, Skip and
 * Create PIN, PIN changes and the load-profile toggle opened from settings, and a wrong PIN
 * followed by a retry. Tests check preferences in AppPreferenceStore and the stored encrypted PIN
 * in AuthenticationStore_. They also check whether a PIN opens the saved profile, through opens.
 */
package com.quatalor.embedded.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quatalor.apistub.ApiServer;
import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;

import java.lang.reflect.Field;

import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PinScreenTest extends FillFlowTest {

    @Test
    public void skipSetsUpADefaultPinAndFillsTheEmptyProfileWithTheTour() throws Exception {
        // No profile is saved first, so the activity opens with the first-run dialog; its
        // reference is kept because the terms dialog becomes the latest.
        start(browserIntent(FORM, ApiServer.SECRET));
        Dialog skipDialog = ShadowDialog.getLatestDialog();
        TextView terms = skipDialog.findViewById(R.id.fe_terms_conditions);
        Spanned link = (Spanned) terms.getText();
        // Clicks the first clickable span in the terms text, which opens a dialog holding a web
        // view.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(terms);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.f_webview));

        skipDialog.findViewById(R.id.btn_sign_up_dialog_skip).performClick();
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        // Skip sets up a default PIN and stores it encrypted; the fill then goes on to the tour,
        // found by waiting for its view flipper.
        assertTrue(preferences.hasPinSetup() && preferences.isDefaultPin());
        assertNotNull(AuthenticationStore_.getInstance_(context).getEncrptedPin());
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tour_view_flipper) != null);
    }

    @Test
    public void createFromTheFirstRunDialogTakesANewPinThenFills() throws Exception {
        final FESDKMainActivity activity = start(browserIntent(FORM, ApiServer.SECRET));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sign_up_dialog_create_pin).performClick();
        idle();
        // The new PIN is entered twice, the second time as its confirmation.
        enterPin(activity, "4321");
        enterPin(activity, "4321");
        waitUntil(() -> activity.findViewById(R.id.frontView).getVisibility() == View.GONE);
        assertFalse(new AppPreferenceStore(context).isDefaultPin());
    }

    @Test
    public void createChangeLoadAndToggleEachEndWithOk() {
        AuthenticationStore_ auth = AuthenticationStore_.getInstance_(context);
        // A change with no PIN to change offers the skip dialog, whose Create PIN creates one.
        Activity activity = start(pinIntent(FESDKMainActivity.EXTRA_CHANGE_PASSWORD, 1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sign_up_dialog_create_pin).performClick();
        idle();
        // 1111 then 2222 do not match, so the screen shows the mismatch message and asks again;
        // the matching pair 1357 then creates the PIN.
        enterPin(activity, "1111");
        enterPin(activity, "2222");
        assertEquals(context.getString(R.string.fillflow_pin_mismatch), text(activity, R.id.fillflow_pin_message));
        enterPin(activity, "1357");
        enterPin(activity, "1357");
        assertFinished(activity, Activity.RESULT_OK);
        // With toggle 1 no encrypted PIN is kept, yet 1357 still opens the profile.
        assertNull(auth.getEncrptedPin());
        assertTrue(opens("1357"));

        // With toggle -1 the current PIN comes first, then the new one twice; afterwards only the
        // new one opens the profile.
        activity = start(pinIntent(FESDKMainActivity.EXTRA_CHANGE_PASSWORD, -1));
        enterPin(activity, "1357");
        enterPin(activity, "2468");
        enterPin(activity, "2468");
        assertFinished(activity, Activity.RESULT_OK);
        assertTrue(opens("2468"));
        assertFalse(opens("1357"));

        // Off keeps the PIN, so fills need no PIN screen; on forgets it.
        activity = start(pinIntent(FESDKMainActivity.EXTRA_LOAD_PROFILE, 0));
        enterPin(activity, "2468");
        assertFinished(activity, Activity.RESULT_OK);
        assertNotNull(auth.getEncrptedPin());
        activity = start(pinIntent(FESDKMainActivity.EXTRA_LOAD_PROFILE, 1));
        enterPin(activity, "2468");
        assertFinished(activity, Activity.RESULT_OK);
        assertNull(auth.getEncrptedPin());
    }

    @Test
    public void wrongPinIsCountedAndClearedAndTheRetryWorks() throws Exception {
        saveProfile("1234");
        FESDKMainActivity activity = start(pinIntent(FESDKMainActivity.EXTRA_LOAD_PROFILE, -1));
        enterPin(activity, "9999");
        assertEquals(context.getString(R.string.fillflow_pin_wrong), text(activity, R.id.fillflow_pin_message));
        // After a wrong PIN the entry glyphs are cleared to a single space, checked on the first.
        assertEquals(" ", ((TextView) activity.findViewById(R.id.pin_glyph1).findViewById(R.id.txtPinEntry)).getText());
        // incorrectAttempts is private, so it is read by reflection on the fragment under the tag
        // FillrPinFragment.
        Field attempts = FillrPinFragment.class.getDeclaredField("incorrectAttempts");
        attempts.setAccessible(true);
        assertEquals(1, attempts.get(activity.getSupportFragmentManager().findFragmentByTag("FillrPinFragment")));

        enterPin(activity, "1234");
        assertFinished(activity, Activity.RESULT_OK);
    }

    private boolean opens(String pin) {
        // Sets the passcode before load, as saveProfile does, and returns whether it opens the
        // store, which stays loaded under that PIN afterwards.
        ProfileStore_ store = ProfileStore_.getInstance_(context);
        store.passcode = pin;
        store.load();
        return store.isValidPasscode;
    }
}
