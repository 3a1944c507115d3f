package com.quatalor.embedded.browsersdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quatalor.apistub.ApiServer;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import net.nordedex.ProfileStore_;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts FESDKMainActivity as a browser does, against the API stand-in, and drives it.
 */
abstract class FillFlowTest {

    /** A first-name field and an email field, as a browser sends them. */
    static final String FORM = "{\"fields\":["
            + "{\"name\":\"fname\",\"label\":\"First name\",\"autocomplete\":\"given-name\"},"
            + "{\"name\":\"email\",\"label\":\"E-mail\",\"autocomplete\":\"email\"}],"
            + "\"location\":{\"domain\":\"shop.example\"}}";

    private static final int[] KEYS = {R.id.keypadButton0, R.id.keypadButton1, R.id.keypadButton2,
            R.id.keypadButton3, R.id.keypadButton4, R.id.keypadButton5, R.id.keypadButton6,
            R.id.keypadButton7, R.id.keypadButton8, R.id.keypadButton9};

    static ApiServer server;
    final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("quatalor.api.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void dropWorkingCopy() {
        // The working copy is a process singleton that would outlive the test's application.
        TempProfileStore.clearInstance();
    }

    Intent browserIntent(String fields, String secret) {
        return new Intent(context, FESDKMainActivity.class)
                .putExtra("com.quatalor.jsonfields", fields)
                .putExtra("com.quatalor.devkey", ApiServer.DEV_KEY)
                .putExtra("com.quatalor.secretkey", secret)
                .putExtra("com.quatalor.sdkpackage", "org.example.browser")
                .putExtra("com.quatalor.sdkversion", "1.0");
    }

    /** Saves a profile under pin, the PIN asked for on every fill; then key, value pairs. */
    void saveProfile(String pin, String... data) {
        ProfileStore_ store = ProfileStore_.getInstance_(context);
        store.passcode = pin;
        store.load();
        for (int i = 0; i < data.length; i += 2) {
            store.setData(data[i], data[i + 1]);
        }
        store.store();
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        preferences.storePasscodePrefs(true);
        preferences.markSignUpCompleted(true);
    }

    FESDKMainActivity start(Intent intent) {
        FESDKMainActivity activity = Robolectric.buildActivity(FESDKMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    void enterPin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            activity.findViewById(KEYS[digit - '0']).performClick();
        }
        idle();
    }

    /** Runs the main looper, 100 ms of clock at a time, while API calls answer, until done. */
    void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.call());
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
