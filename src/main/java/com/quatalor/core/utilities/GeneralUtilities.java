package com.quatalor.core.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quatalor.core.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Keyboard, dialog and lookup helpers shared by the screens.
 */
public class GeneralUtilities {

    /**
     * Dev keys of the browsers known by package name. None is known in this build.
     */
    private static final Map<String, String> DEV_KEYS_BY_PACKAGE = new HashMap<String, String>();

    /**
     * Hides the soft keyboard from the activity's focused view. A null activity or no focus does
     * nothing.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static void showKeybard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows url in a dialog through DisplayTermsAndConditions. A deep link back to the app closes
     * it.
     */
    public static void showDownloadDialog(Context context, String url) {
        final Dialog dialog = new Dialog(context);
        View root = LayoutInflater.from(context).inflate(R.layout.com_quatalor_web_dialog, null);
        dialog.setContentView(root);
        DisplayTermsAndConditions terms = new DisplayTermsAndConditions(context, root,
                new DisplayTermsAndConditions.DisplayTermsAndConditionsListener() {
                    @Override
                    public void onClose() {
                        dialog.dismiss();
                    }
                });
        terms.loadURL(url);
        dialog.show();
    }

    /**
     * The dev key for a browser package, or null when the package is not known.
     */
    public static String getDevKeyBasedOnPackage(String packageName) {
        return DEV_KEYS_BY_PACKAGE.get(packageName);
    }
}
