/*
 * Shared base for the fill-flow tests: starts FESDKMainActivity with the extras a browser or the
 * settings screens send, enters PINs on its keypad, finds and taps views, and reads the result
 * payload. One ApiServer per test class serves the activity's API calls at the URL placed in a
 * system property. Tests that block on those calls use waitUntil, which advances the main looper's
 * clock in steps while sleeping real time for the server's replies. Profiles are written straight
 * to ProfileStore_ by saveProfile before a test starts the activity.
 */
package com.quatalor.embedded.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatalor.apistub.ApiServer;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import net.nordedex.ProfileStore_;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts FESDKMainActivity as a browser or the settings screens do, against the API stand-in,
 * and drives it.
 */
abstract class FillFlowTest {

    /** A first-name field and an email field, as a browser sends them. */
    static final String FORM = "{\"fields\":["
            + "{\"name\":\"fname\",\"label\":\"First name\",\"autocomplete\":\"given-name\"},"
            + "{\"name\":\"email\",\"label\":\"E-mail\",\"autocomplete\":\"email\"}],"
            + "\"location\":{\"domain\":\"shop.example\"}}";

    /**
     * Static because it is started once per class in startServer and stopped in stopServer.
     */
    static ApiServer server;
    final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the chosen base URL goes into the
        // quatalor.api.url property.
        server = ApiServer.start(0);
        System.setProperty("quatalor.api.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void dropWorkingCopyOfAnEarlierTest() {
        // The working copy comes from TempProfileStore.getInstance, so without clearing it one
        // test's edits would carry into the next.
        TempProfileStore.clearInstance();
    }

    /**
     * The secret is a parameter so tests can send a wrong one; the dev key is always the server's.
     */
    Intent browserIntent(String fields, String secret) {
        return new Intent(context, FESDKMainActivity.class)
                .putExtra("com.quatalor.jsonfields", fields)
                .putExtra("com.quatalor.devkey", ApiServer.DEV_KEY)
                .putExtra("com.quatalor.secretkey", secret)
                .putExtra("com.quatalor.sdkpackage", "org.example.browser")
                .putExtra("com.quatalor.sdkversion", "1.0");
    }

    /**
     * mode names a boolean extra, such as EXTRA_CHANGE_PASSWORD or EXTRA_LOAD_PROFILE, set to
     * true; toggle goes in EXTRA_LOAD_PROFILE_TOGGLE_PIN, with the tests using -1, 0 and 1.
     */
    Intent pinIntent(String mode, int toggle) {
        return new Intent(context, FESDKMainActivity.class).putExtra(mode, true)
                .putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE_TOGGLE_PIN, toggle);
    }

    /** Saves a profile under pin, asked for on every fill; then key, value pairs. */
    void saveProfile(String pin, String... data) {
        ProfileStore_ store = ProfileStore_.getInstance_(context);
        // The passcode is set before load so the store opens under this PIN; data must hold an
        // even count, or data[i + 1] runs past the end.
        store.passcode = pin;
        store.load();
        for (int i = 0; i < data.length; i += 2) {
            store.setData(data[i], data[i + 1]);
        }
        store.store();
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        // Marks a PIN as set up and sign-up as done; PinScreenTest gets the first-run dialog by
        // not calling this.
        preferences.storePasscodePrefs(true);
        preferences.markSignUpCompleted(true);
    }

    FESDKMainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idle then runs the
        // work it posted.
        FESDKMainActivity activity = Robolectric.buildActivity(FESDKMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts a fill, enters the PIN and waits for the approve screen. */
    FESDKMainActivity openApproveScreen(String form, String pin) throws Exception {
        final FESDKMainActivity activity = start(browserIntent(form, ApiServer.SECRET));
        enterPin(activity, pin);
        // The front view becomes GONE once the approve screen is up, so this wait also covers the
        // PIN check.
        waitUntil(() -> activity.findViewById(R.id.frontView).getVisibility() == View.GONE);
        return activity;
    }

    void enterPin(Activity activity, String pin) {
        int[] keys = {R.id.keypadButton0, R.id.keypadButton1, R.id.keypadButton2, R.id.keypadButton3,
                R.id.keypadButton4, R.id.keypadButton5, R.id.keypadButton6, R.id.keypadButton7,
                R.id.keypadButton8, R.id.keypadButton9};
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns a character into its keypad index, e.g. '4' to keys[4]; any
            // non-digit falls outside 0 to 9 and throws ArrayIndexOutOfBoundsException.
            activity.findViewById(keys[digit - '0']).performClick();
        }
        idle();
    }

    /** The first view under root that matches, or null. */
    static View find(View root, Predicate<View> match) {
        // Depth-first and preorder: root is tested before its children, and the first child
        // subtree holding a match wins.
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row showing text: the nearest view up from it that carries a row index. */
    void tapRow(View root, String text) {
        View view = find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        // Climbs from the text to the first view tagged with an Integer, the row's index; text
        // that is not found leaves view null and getTag throws.
        while (!(view.getTag() instanceof Integer)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static JSONObject payload(Activity activity) throws Exception {
        // The payload extra is a JSON object from namespaces to values.
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("com.quatalor.payload"));
    }

    /** The value the browser gets for its field at index: the payload under that field's namespace. */
    static String filled(Activity activity, int index) throws Exception {
        String mappings = shadowOf(activity).getResultIntent().getStringExtra("com.quatalor.mappings");
        // Two-step lookup: mappings.fields[index].namespace names the key, and optString returns
        // null when the payload has no value for it.
        return payload(activity).optString(new JSONObject(mappings).getJSONArray("fields")
                .getJSONObject(index).getString("namespace"), null);
    }

    static void assertFinished(Activity activity, int resultCode) {
        // isFinishing shows finish() was called; the result code is read from the shadow, which
        // records what the activity set.
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    /** Runs the main looper, 100 ms of clock at a time, while API calls answer, until done. */
    void waitUntil(Callable<Boolean> done) throws Exception {
        // At most 100 rounds of 20 ms real sleep and 100 ms of looper clock, about 2 s real and 10
        // s simulated; the final assert fails if done is still false.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.call());
    }

    void idle() {
        // Runs every task due within the next 100 ms on the paused main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
