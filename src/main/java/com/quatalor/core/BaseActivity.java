package com.quatalor.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.GeneralUtilities;

import org.json.JSONObject;

/**
 * Base for plain screens. Preferences are created and the status bar is colored before onInitView
 * runs.
 */
public abstract class BaseActivity extends Activity {

    protected AppPreferenceStore preferenceStore = null;
    protected static final String COM_FILLR_TRIGGER_AUTO_FILL = "com.quatalor.triggerautofill";

    public abstract void onInitView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceStore = new AppPreferenceStore(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor needs API 21. It takes effect only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.f_status_bar_bg));
        }

        onInitView();

    }

    /**
     * This method handles reading from clipboard.
     *
     * @return Clipboard data as String,
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected String getClipBoardText() {
        String clipboardData = null;

        // Check if the SDK Version >= Honeycomb(3.0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Get a reference to ClipboardManager.
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard != null){
                // Get the text form the clipboard and assign to variable
                ClipData clipData = clipboard.getPrimaryClip();
                // Gives null for an empty clipboard. A first item without text gives the string
                // "null", not null.
                if(clipData != null && clipData.getItemCount()>0){
                    clipboardData = String.valueOf(clipData.getItemAt(0).getText());
                }
            }

            // SDK is less than Honeycomb(3.0)
        } else {

            // Get a reference to ClipboardManager.
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            // Get the text form the clipboard and assign to variable
            if (clipboard.getText() != null) {
                clipboardData = clipboard.getText().toString();
            }
        }

        // Return the clipboard data
        return clipboardData;
    }

    /**
     * This method handles reading browser name passed from clipboard.
     *
     * @see getClipBoardText
     *
     * @return Browser name as String,
     */
    protected String getBrowserName() {
        String browserName=null;
        String clipboardData = getClipBoardText();

        // Parse the data as JSON to get the required data
        try {
            // Null clipboard data throws here and is caught, so null is returned. Non-JSON text is
            // returned whole as the browser name. JSON without app_package gives null.
            JSONObject data = new JSONObject(clipboardData);
            if (data.has("app_package")) {
                browserName = data.getString("app_package");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            browserName = clipboardData;
        }
        return browserName;
    }

    /**
     * This method handles reading developer key passed from clipboard;
     * if the clipboard data can't be parsed as JSON, the developer key
     * is looked up using the clipboard text as package name.
     *
     * @see getClipBoardText
     *
     * @return developer key as String,
     */
    protected String getDeveloperKey() {
        String developerKey=null;
        String clipboardData = getClipBoardText();

        // Parse the data as JSON to get the required data
        try {
            JSONObject data = new JSONObject(clipboardData);
            // JSON without developer_key gives null, with no fallback lookup.
            if (data.has("developer_key")) {
                developerKey = data.getString("developer_key");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            developerKey = GeneralUtilities.getDevKeyBasedOnPackage(clipboardData);
        }
        return developerKey;
    }

    /**
     * This method writes text to the clipboard.
     *
     * @param label label of the clip.
     * @param clipboardData clipboard text data to be stored to clipboard.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected void setClipboardData(String label, String clipboardData) {

        // Check if the SDK Version >= Honeycomb(3.0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Replaces whatever clip is currently held.
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(label, clipboardData);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(clipboardData);
        }
    }
}
