package com.quatalor.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.profile.FEMainActivity;
import com.quatalor.sync.controller.DropboxSync;
import com.dropbox.client2.android.AuthActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import net.nordedex.ProfileStore_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncDriveScratchTest {
    static final int[] KEYS = {R.id.keypadButton0, R.id.keypadButton1, R.id.keypadButton2, R.id.keypadButton3,
            R.id.keypadButton4, R.id.keypadButton5, R.id.keypadButton6, R.id.keypadButton7, R.id.keypadButton8, R.id.keypadButton9};
    final Context context = RuntimeEnvironment.getApplication();
    ActivityController<FEMainActivity> ctl;
    FEMainActivity main;

    @Test
    public void drive() throws Exception {
        System.setProperty("dropbox.standin.dir", "/tmp/sync-drive-dropbox");
        new File("/tmp/sync-drive-dropbox/profile.fillr").delete();
        Field inst = DropboxSync.class.getDeclaredField("instance"); inst.setAccessible(true); inst.set(null, null);
        ProfileStore_ store = ProfileStore_.getInstance_(context);
        store.passcode = "1234"; store.load();
        store.setData("PersonalDetails.FirstName", "Ada"); store.setData("PersonalDetails.LastName", "Lovelace"); store.store();
        AppPreferenceStore prefs = new AppPreferenceStore(context);
        prefs.storePasscodePrefs(true); prefs.markSignUpCompleted(true);
        store.softClear();

        ctl = Robolectric.buildActivity(FEMainActivity.class).setup();
        main = ctl.get();
        idle();
        tap("Sync");
        System.out.println("TOP " + top());
        shot("/tmp/sync-screen.png");
        View unlink = main.findViewById(R.id.btn_sync);
        System.out.println("unlink visible at start: " + (unlink.getVisibility() == View.VISIBLE));

        // Export: first time -> sign in
        tap("Export profile to Dropbox");
        Intent auth = shadowOf(main).getNextStartedActivity();
        System.out.println("started: " + auth);
        ctl.pause();
        Robolectric.buildActivity(AuthActivity.class, auth).setup();
        ctl.resume();
        idle();
        System.out.println("token after sign-in: " + DropboxSync.getInstance(context).getAccessToken());
        System.out.println("unlink visible after sign-in: " + (unlink.getVisibility() == View.VISIBLE));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("confirm: " + shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pinGate("1234");
        Intent svc = shadowOf(main.getApplication()).getNextStartedService();
        System.out.println("service: " + svc);
        runService(svc);
        System.out.println("after export dialog: " + dialogText());
        shot("/tmp/sync-upload.png");
        dismissLatest();

        // Change profile, then import
        store.setData("PersonalDetails.FirstName", "Bob"); store.store();
        tap("Import profile from Dropbox");
        pinGate("1234");
        Dialog key = ShadowDialog.getLatestDialog();
        System.out.println("key dialog title: " + shadowOf(key).getTitle());
        shot("/tmp/sync-keydialog.png");
        for (char c : "1234".toCharArray()) key.findViewById(KEYS[c - '0']).performClick();
        idle();
        svc = shadowOf(main.getApplication()).getNextStartedService();
        runService(svc);
        System.out.println("after import dialog: " + dialogText());
        store.load();
        System.out.println("first name after import: " + store.getData("PersonalDetails.FirstName"));
        System.out.println("subtitle: " + ((TextView) main.findViewById(R.id.app_txt_subtitle)).getText());
        shot("/tmp/sync-download.png");
        dismissLatest();

        // Wrong key
        store.setData("PersonalDetails.FirstName", "Bob"); store.store();
        tap("Import profile from Dropbox");
        pinGate("1234");
        key = ShadowDialog.getLatestDialog();
        for (char c : "9999".toCharArray()) key.findViewById(KEYS[c - '0']).performClick();
        idle();
        runService(shadowOf(main.getApplication()).getNextStartedService());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        store.load();
        System.out.println("first name after wrong key: " + store.getData("PersonalDetails.FirstName"));

        // Unlink
        tap("Unlink Dropbox");
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("unlink confirm: " + shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("unlink visible after unlink: " + (unlink.getVisibility() == View.VISIBLE) + " token='" + DropboxSync.getInstance(context).getAccessToken() + "'");
        ctl.pause(); ctl.resume(); idle();
        System.out.println("unlink visible after resume: " + (unlink.getVisibility() == View.VISIBLE) + " token='" + DropboxSync.getInstance(context).getAccessToken() + "'");
    }

    void pinGate(String pin) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("pin gate: " + started.intent + " " + started.intent.getExtras());
        ctl.pause();
        FESDKMainActivity gate = Robolectric.buildActivity(FESDKMainActivity.class, started.intent).setup().get();
        idle();
        for (char c : pin.toCharArray()) gate.findViewById(KEYS[c - '0']).performClick();
        idle();
        System.out.println("gate result " + shadowOf(gate).getResultCode() + " finishing " + gate.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(gate).getResultCode(), null);
        ctl.resume();
        idle();
    }

    void runService(Intent svc) throws Exception {
        Robolectric.buildService(ProfileSyncService.class, svc).create().startCommand(0, 1);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            idle();
            if (main.findViewById(R.id.prog_sync).getVisibility() == View.VISIBLE) {
                TextView t = main.findViewById(R.id.txt_progress_text);
                System.out.println("progress shown: " + t.getText());
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.keypadButton1) == null && !(d instanceof AlertDialog && shadowOf((AlertDialog) d).getTitle() != null && shadowOf((AlertDialog) d).getTitle().length() > 0)) break;
            if (ShadowToast.getLatestToast() != null) break;
        }
    }

    void dismissLatest() { Dialog d = ShadowDialog.getLatestDialog(); if (d != null) d.dismiss(); idle(); }

    String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "(none)";
        StringBuilder sb = new StringBuilder();
        texts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) sb.append('[').append(((TextView) v).getText()).append(']');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    void shot(String path) throws Exception {
        View root = main.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            Canvas c = new Canvas(bmp);
            c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream(path)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    Fragment top() { return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container); }

    void tap(String text) {
        View view = find(main.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View f = find(((ViewGroup) view).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
}
