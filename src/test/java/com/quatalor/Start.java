/*
 * Robolectric harness that starts the programs and captures their first screens. Before each test
 * a local ApiServer starts on a free port, and its address is published as the quatalor.api.url
 * system property. app launches FEMainActivity. browser builds a two-field form with the toolbar,
 * simulates focusing both fields, then clicks the toolbar and builds the fill activity from the
 * intent that click fires. show lets queued work run, then prints the visible texts and renders a
 * PNG of the topmost showing window.
 */
package com.quatalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.apistub.ApiServer;
import com.quatalor.browsersdk.FillrToolbarView;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.profile.FEMainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's start commands run it. Each start runs the API stand-in, starts one
 * program under Robolectric, prints the texts on its first screen and writes a screenshot to
 * target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private ApiServer server;

    @Before
    public void startApi() throws Exception {
        // Port 0 lets the operating system choose a free port, and getBaseUrl reports the one
        // actually bound.
        server = ApiServer.start(0);
        // The property is set before each test body builds any activity.
        System.setProperty("quatalor.api.url", server.getBaseUrl());
    }

    @After
    public void stopApi() {
        // The server is stopped after every test, so each test gets a fresh one.
        server.stop();
    }

    /** The app, from its launcher activity. */
    @Test
    public void app() throws Exception {
        // setup runs the activity through create, start and resume before the screen is captured.
        show(Robolectric.buildActivity(FEMainActivity.class).setup().get(), "app");
    }

    /** A browser's part: it shows the toolbar, focuses the form's fields, and starts the fill. */
    @Test
    public void browser() throws Exception {
        final Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout form = new LinearLayout(browser);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(browser);
        EditText email = new EditText(browser);
        form.addView(name);
        form.addView(email);
        browser.setContentView(form);

        // The toolbar gets the stub's dev key, matching the devkey extra sent with the fill
        // intent.
        final FillrToolbarView toolbar = new FillrToolbarView(browser, ApiServer.DEV_KEY);
        browser.addContentView(toolbar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The fields JSON uses the same shape as the mapping request in ConsumerAPIClientTest, and
        // the dev and secret keys come from the stub.
        final Intent fill = new Intent(browser, FESDKMainActivity.class)
                .putExtra("com.quatalor.jsonfields", "{\"fields\":["
                        + "{\"name\":\"fname\",\"label\":\"First name\",\"autocomplete\":\"given-name\"},"
                        + "{\"name\":\"email\",\"label\":\"E-mail\",\"autocomplete\":\"email\"}]}")
                .putExtra("com.quatalor.devkey", ApiServer.DEV_KEY)
                .putExtra("com.quatalor.secretkey", ApiServer.SECRET)
                .putExtra("com.quatalor.sdkpackage", browser.getPackageName())
                .putExtra("com.quatalor.sdkversion", "1.0");
        // The click listener is replaced, so a toolbar click here starts the fill activity for a
        // result with request code 1.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browser.startActivityForResult(fill, 1);
            }
        });
        // One focus event for each field, in order, as a user tabbing through the form would
        // cause.
        name.requestFocus();
        toolbar.onFieldFocussed();
        email.requestFocus();
        toolbar.onFieldFocussed();
        show(browser, "browser-form");

        // Under Robolectric a started activity is only recorded, not run, so the intent is fetched
        // and the activity is built from it by hand.
        toolbar.performClick();
        Intent started = shadowOf(browser).getNextStartedActivity();
        show(Robolectric.buildActivity(FESDKMainActivity.class, started).setup().get(), "browser-fill");
    }

    private static void show(Activity activity, String name) throws Exception {
        // Twenty rounds of 100 ms of looper time plus 50 ms of real sleep, about 2 s and 1 s in
        // all, let posted UI work and background threads such as API calls finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // A showing dialog has its own window, so its decor view is captured instead of the
        // activity's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        print(root);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        // The bitmap takes the root's laid-out size, and NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        // Non-empty texts are printed depth first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
