/*
 * Drives FEMainActivity from launch as a user would, by finding views by their shown text or hint
 * and tapping them. The tests cover the profile sections and their pickers, search, PIN settings,
 * the settings pages and the feedback card. Each test gets a fresh activity and TempProfileStore
 * from launch. It then checks what reached ProfileStore_, the fragment on top of
 * fragment_container, and dialogs and toasts through Robolectric's shadows. Screens that
 * FESDKMainActivity would show for a result are built by hand from the recorded intent, and their
 * result code is fed back with receiveResult. Waits on the local ApiServer loop over real sleeps
 * and looper time.
 */
package com.quatalor.embedded.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quatalor.apistub.ApiServer;
import com.quatalor.browsersdk.dialog.AddressSelectionDialog;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.settings.FEForgotPinFragment;
import com.quatalor.embedded.settings.FEPinSettingsFragment;
import com.quatalor.embedded.settings.FESettingsFragment;
import com.quatalor.home.HomeFragment;
import com.quatalor.home.SearchResultFragment;
import com.quatalor.sync.FESyncFragment;

import java.time.Duration;
import java.util.Arrays;

import net.nordedex.ProfileStore_;
import net.nordedex.schema.Schema_;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app from its launcher, tapping through it as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FEMainActivityTest {

    /**
     * Keypad buttons for digits 0 to 4, indexed by digit; the PIN typed here uses only 1 to 4.
     */
    private static final int[] KEYS = {R.id.keypadButton0, R.id.keypadButton1, R.id.keypadButton2,
            R.id.keypadButton3, R.id.keypadButton4};
    static ApiServer server;
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read and written directly by the tests to set up data and check what the screens stored.
     */
    final ProfileStore_ store = ProfileStore_.getInstance_(context);
    FEMainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; its base URL goes into the quatalor.api.url
        // property.
        server = ApiServer.start(0);
        System.setProperty("quatalor.api.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void launch() {
        // Clears the working copy so none carries over; launch is also called mid-test to restart
        // the activity over the same saved data.
        TempProfileStore.clearInstance();
        main = Robolectric.buildActivity(FEMainActivity.class).setup().get();
        idle();
    }

    @Test
    public void profileWithNoPinShowsTheModalAndItsSkipOpensHome() {
        tap("Profile");
        // Robolectric records the activity started for a result rather than running it, so its
        // intent is taken here and built by hand below.
        IntentForResult gate = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(gate.intent.getBooleanExtra(FESDKMainActivity.EXTRA_CREATE_PASSWORD, false));
        assertEquals("FESettingsFragment", gate.intent.getStringExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW));
        // The intent names the settings fragment and request code 20 as where the result goes back
        // to.
        assertEquals(20, gate.intent.getIntExtra(FESDKMainActivity.EXTRA_ORIGINATING_CODE, -1));

        Activity pin = Robolectric.buildActivity(FESDKMainActivity.class, gate.intent).setup().get();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sign_up_dialog_skip).performClick();
        idle();
        // Skipping records in the default shared preferences that the PIN modal was shown.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("F_PIN_MODAL_SHOWN", false));
        store.setData("PersonalDetails.FirstName", "Ada");
        store.setData("PersonalDetails.LastName", "Lovelace");
        store.store();
        // Delivers the PIN screen's result code to main as if it had returned; main then shows the
        // profile home checked below.
        shadowOf(main).receiveResult(gate.intent, shadowOf(pin).getResultCode(), null);
        idle();

        RecyclerView sections = (RecyclerView) top().getView().findViewById(R.id.f_home_listview);
        // The home list holds one more item than the schema has root elements.
        assertEquals(Schema_.getInstance_(context).getRootElements().size() + 1, sections.getAdapter().getItemCount());
        assertNotNull(find(sections, "Personal Details"));
        // With first and last names filled, the icon on the Personal Details row is hidden and the
        // subtitle joins both names.
        assertFalse(((View) find(sections, "Personal Details").getParent()).findViewById(R.id.f_img_icon).isShown());
        assertEquals("Ada Lovelace", ((TextView) main.findViewById(R.id.app_txt_subtitle)).getText().toString());
    }

    @Test
    public void profileEditsAndArrayEntriesAreStoredAndKeptAfterARestart() {
        openProfile("Contact Details");
        tap("Add Email");
        tap("Add Email");
        // A second tap closes Email 1 before Email 2 opens, so type, which takes the first shown
        // field with that hint, edits the second entry.
        tap("Email 1");
        type("Email Address", "a@example.com");
        tap("Email 1");
        tap("Email 2");
        type("Email Address", "b@example.com");
        assertEquals("a@example.com", store.getData("ContactDetails.Emails.Email[0].Address"));

        ExpandableListView list = (ExpandableListView) top().getView().findViewById(R.id.app_detail_list);
        View first = find(list, "Email 1");
        // The long click is sent through the list's listener by hand; confirming the dialog
        // deletes Email 1.
        list.getOnItemLongClickListener().onItemLongClick(list, first, list.getPositionForView(first), 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(find(list, "Email 2"));
        assertEquals("1", store.getData("ContactDetails.Emails.Count"));

        // softClear followed by a fresh launch shows the remaining entry lasts beyond this
        // activity's run.
        store.softClear();
        launch();
        tap("Profile");
        assertEquals("b@example.com", store.getData("ContactDetails.Emails.Email[0].Address"));
    }

    @Test
    public void datesCardTypesAndAddressesUseTheirPickers() throws Exception {
        openProfile("Personal Details");
        // An empty text with a hint finds a field that holds no value yet, here the date of birth.
        find(top().getView(), "", "Date of Birth").performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero: 10 is November, stored as 05-11-1990.
        date.updateDate(1990, 10, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05-11-1990", store.getData("PersonalDetails.BirthDate"));

        back();
        tap("Credit Cards");
        tap("Add Credit Card");
        tap("Credit Card 1");
        type("Card Number", "4111111111111111");
        find(top().getView(), "", "Card Type").performClick();
        idle();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picks Visa by its index among the dialog's items, so the order of card types does not
        // matter.
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf("Visa"));
        idle();
        // The chosen type adds a left compound drawable to the field.
        assertNotNull(((TextView) find(top().getView(), "Visa", "Card Type")).getCompoundDrawables()[0]);
        // The field now shows the number masked to its last four digits; a focus round trip must
        // leave the full number stored.
        View number = find(top().getView(), "XXXXXXXXXXXX1111", "Card Number");
        number.requestFocus();
        number.clearFocus();
        assertEquals("4111111111111111", store.getData("CreditCards.CreditCard[0].Number"));

        back();
        tap("Addresses");
        tap("Home Address");
        AddressSelectionDialog lookup = (AddressSelectionDialog) top().getFragmentManager().findFragmentByTag("inputdialog");
        ((EditText) lookup.getView().findViewById(R.id.fillflow_address_text)).setText("12 King Street, Sydney NSW 2000, Australia");
        lookup.getView().findViewById(R.id.fillflow_address_lookup).performClick();
        // Waits up to 100 rounds of 20 ms sleep and 100 ms of looper clock for the lookup's answer
        // to fill the suburb.
        for (int i = 0; i < 100 && store.getData("AddressDetails.HomeAddress.Suburb") == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Sydney", store.getData("AddressDetails.HomeAddress.Suburb"));
        // The address row then shows street, suburb and state joined.
        assertNotNull(find(top().getView(), "12 King Street Sydney NSW"));
    }

    /** A row scrolled into a short list reuses another row's view and must edit its own field. */
    @Test
    @Config(qualifiers = "h170dp")
    public void aFieldScrolledIntoViewOpensItsOwnPicker() {
        new AppPreferenceStore(context).setFeedbackFormShow(false);
        openProfile("Personal Details");
        ExpandableListView list = (ExpandableListView) top().getView().findViewById(R.id.app_detail_list);
        for (int i = 0; i < 3; i++) {
            // Each scroll is followed by idle so the list lays out the rows it brought in before
            // the next scroll.
            list.scrollListBy(100);
            idle();
        }
        find(top().getView(), "", "Date of Birth").performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void searchListsFieldsByValueAndNameAndAddsToAnArray() {
        new UserGeneratedProfile(context).startProfileSetup();
        store.setData("PersonalDetails.FirstName", "Ada");
        store.store();
        tap("Profile");
        // Search results replace the top fragment with SearchResultFragment; "ada" matches a
        // stored value, the later searches match field names.
        search("ada");
        assertTrue(top() instanceof SearchResultFragment);
        assertNotNull(find(top().getView(), "Ada"));
        search("email");
        // Tapping an Add row in the results creates the first array entry, setting the count to 1.
        tap("Add Emails");
        assertEquals("1", store.getData("ContactDetails.Emails.Count"));
        search("address");
        tap("Email 1");
        tap("Add Other Addresses");
        assertEquals("1", store.getData("AddressDetails.ExtraAddresses.Count"));
        search("last name");
        type("Last Name", "Lovelace");
        assertEquals("Lovelace", store.getData("PersonalDetails.LastName"));
    }

    @Test
    public void pinSettingsCreateChangeToggleAndForgot() {
        tap("Autofill PIN");
        assertTrue(top() instanceof FEPinSettingsFragment);
        tap("Create PIN");
        IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("FEPinSettingsFragment", create.intent.getStringExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW));
        Activity pin = Robolectric.buildActivity(FESDKMainActivity.class, create.intent).setup().get();
        idle();
        // 1234 twice, creating and confirming the PIN on the hand-built FESDKMainActivity, with
        // idle after each press.
        for (int digit : new int[]{1, 2, 3, 4, 1, 2, 3, 4}) {
            pin.findViewById(KEYS[digit]).performClick();
            idle();
        }
        shadowOf(main).receiveResult(create.intent, shadowOf(pin).getResultCode(), null);
        idle();

        tap("Change Autofill PIN");
        // Change and the toggle start FESDKMainActivity without asking for a result, so
        // getNextStartedActivity reads their intents.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(FESDKMainActivity.EXTRA_CHANGE_PASSWORD, false));
        tap("Request PIN every time I fill a form");
        Intent toggle = shadowOf(main).getNextStartedActivity();
        assertTrue(toggle.getBooleanExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE, false));
        assertEquals(0, toggle.getIntExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE_TOGGLE_PIN, -1));

        tap("Forgot Autofill PIN");
        assertTrue(top() instanceof FEForgotPinFragment);
        top().getView().findViewById(R.id.btnClearProfile).performClick();
        // Clearing the profile asks for confirmation twice; after both, settings is on top with an
        // empty back stack and no PIN in preferences or the store.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(top() instanceof FESettingsFragment);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(new AppPreferenceStore(context).hasPinSetup());
        assertFalse(store.loadStoredPin());
    }

    @Test
    public void settingsRowsOpenSyncAndTheInfoPages() throws Exception {
        tap("Sync");
        assertTrue(top() instanceof FESyncFragment);
        back();
        for (String page : new String[]{"About", "Privacy", "Terms of use", "Security"}) {
            tap(page);
            ViewGroup rows = (ViewGroup) top().getView().findViewById(R.id.app_info_container);
            // Info pages fill their container after they open, so the test waits until it has
            // rows; each page must then show a row with its own title.
            for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) {
                Thread.sleep(20);
                idle();
            }
            assertNotNull(page, find(rows, page));
            back();
        }
    }

    @Test
    public void feedbackCardFlipsOpensTheDialogAndTheMarketAndHidesForGood() {
        openHome();
        tap("Not really");
        // Not really flips the card to its second child, index 1.
        assertEquals(1, ((ViewFlipper) top().getView().findViewById(R.id.viewFlipper)).getDisplayedChild());
        tap("Maybe later");
        assertNull(find(top().getView(), "Maybe later"));
        // Maybe later hides the card and stores that it should not show again.
        assertFalse(new AppPreferenceStore(context).sholdShowFeedbackForm());

        // Turned back on so the Yes path starts from a shown card.
        new AppPreferenceStore(context).setFeedbackFormShow(true);
        back();
        tap("Profile");
        tap("Yes");
        // checkActivities(true) makes Robolectric refuse intents that no activity handles, so
        // opening the market fails and the app shows its toast.
        shadowOf(main.getApplication()).checkActivities(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_feedback_rateus).performClick();
        idle();
        assertEquals("Sorry, could not launch market", ShadowToast.getTextOfLatestToast());
        assertFalse(new AppPreferenceStore(context).sholdShowFeedbackForm());
        back();
        tap("Profile");
        // After rating, the card stays hidden when the profile opens again.
        assertNull(find(top().getView(), "Yes"));
    }

    /** Opens the profile, which is under the PIN the SDK made (a skipped modal). */
    void openHome() {
        new UserGeneratedProfile(context).startProfileSetup();
        tap("Profile");
        assertTrue(top() instanceof HomeFragment);
    }

    void openProfile(String section) {
        openHome();
        tap(section);
    }

    void search(String text) {
        main.findViewById(R.id.f_menu_burger_image).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types into the field with this hint; it is stored when the field loses focus. */
    void type(String hint, String text) {
        // The field must be empty before typing, since it is found by empty text and its hint.
        EditText field = (EditText) find(top().getView(), "", hint);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
        idle();
    }

    void back() {
        main.onBackPressed();
        idle();
    }

    void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    Fragment top() {
        // The fragment in fragment_container, which the tests treat as the current screen.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the shown view with this text: its clickable ancestor, or its row in a list. */
    void tap(String text) {
        View view = find(main.getWindow().getDecorView(), text);
        // Climbs to the first ancestor with a click listener or whose parent is an AdapterView; a
        // list row is then clicked through the list at its position.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        }
        idle();
    }

    static View find(View view, String text) {
        // A null hint makes the search compare text alone.
        return find(view, text, null);
    }

    /** The first shown text view with this text (and hint, when one is given), or null. */
    static View find(View view, String text, String hint) {
        // A hidden view is skipped with its whole subtree, so text in collapsed or off-screen rows
        // is never matched.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && (hint == null || hint.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void idle() {
        // Runs every task due within the next 100 ms on the paused main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
