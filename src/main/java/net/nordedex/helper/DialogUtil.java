/*
 * Static helpers that build AlertDialogs on the passed context and keep no state. Most build and
 * show in one chain. showImportProfileAuthDialog creates its dialog first, hands it to
 * PinEntryDialogHelper, and only then shows it. showFeedbackDialog returns the dialog it shows.
 */
package net.nordedex.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quatalor.core.R;
import com.quatalor.sync.helper.PinEntryDialogHelper;

/**
 * The app's alert dialogs.
 */
public class DialogUtil
{
    /**
     * There is only one button, but the back key or a touch outside the dialog still cancels it.
     */
    public static void showGenericDialog(final Context context, final String title, final String message, final String positiveText, final DialogInterface.OnClickListener positive) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(positiveText, positive).show();
    }

    /**
     * A null listener on either button closes the dialog without further action.
     */
    public static void showGenericDialog(final Context context, final String title, final String message, final String positiveText, final String negativeText, final DialogInterface.OnClickListener positive, final DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(positiveText, positive).setNegativeButton(negativeText, negative).show();
    }

    /**
     * setCancelable(false) blocks the back key, so the positive button is the only way out.
     */
    public static void showGenericDialogNonCancellable(final Context context, final String title, final String message, final String positiveText, final DialogInterface.OnClickListener positive) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(positiveText, positive).setCancelable(false).show();
    }

    /**
     * A null negative text shows no negative button; a null checkbox listener shows no checkbox.
     */
    public static void showFillDialog(final Context context, final String title, final String body, final String positiveText, final String negativeText, final DialogInterface.OnClickListener positive, final DialogInterface.OnClickListener negative, final CompoundButton.OnCheckedChangeListener checkbox) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(body).setPositiveButton(positiveText, positive).setNegativeButton(negativeText, negative);
        if (checkbox != null) {
            // The view is inflated with no parent because setView attaches it to the dialog.
            final View view = LayoutInflater.from(context).inflate(R.layout.schema_dialog_fill_checkbox, null);
            ((CheckBox) view.findViewById(R.id.schema_fill_checkbox)).setOnCheckedChangeListener(checkbox);
            builder.setView(view);
        }
        builder.show();
    }

    /**
     * OK runs positive, which dismisses the dialog; Cancel just closes it.
     */
    public static void showConfirmationDialog(final Context context, final String title, final String message, final DialogInterface.OnClickListener positive) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * A four-digit keypad; the listener gets the PIN once four digits are in.
     */
    public static void showImportProfileAuthDialog(final Context context, final PinEntryDialogHelper.PinEntryDialogListener listener) {
        final View view = LayoutInflater.from(context).inflate(R.layout.schema_dialog_import_pin, null);
        // The dialog is created without showing so that the helper receives it before it appears.
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.schema_import_pin_title).setView(view).setNegativeButton(android.R.string.cancel, null).create();
        // No reference to the helper is kept here. It is built only for what its constructor does
        // with the view, the listener and the dialog.
        new PinEntryDialogHelper(view, listener, dialog);
        dialog.show();
    }

    /**
     * layoutResId must name a layout resource. OK only closes the dialog.
     */
    public static void showSyncDialog(final Context context, final int layoutResId) {
        new AlertDialog.Builder(context).setView(LayoutInflater.from(context).inflate(layoutResId, null)).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The rate-us, share and skip buttons all report to listener, which dismisses the returned
     * dialog.
     */
    public static Dialog showFeedbackDialog(final Context context, final View.OnClickListener listener) {
        final View view = LayoutInflater.from(context).inflate(R.layout.schema_dialog_feedback, null);
        // All three buttons share one listener, which has to tell them apart by view id.
        view.findViewById(R.id.btn_feedback_rateus).setOnClickListener(listener);
        view.findViewById(R.id.btn_feedback_share).setOnClickListener(listener);
        view.findViewById(R.id.btn_feedback_skip).setOnClickListener(listener);
        // The dialog that show() displays is returned so the caller can keep hold of it.
        return new AlertDialog.Builder(context).setView(view).show();
    }
}
